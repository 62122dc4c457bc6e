package com.raltarel.qp.init.upgradetest;

/** Named like an upgrade step but is none. */
public class UpgradeTo4 {
}
