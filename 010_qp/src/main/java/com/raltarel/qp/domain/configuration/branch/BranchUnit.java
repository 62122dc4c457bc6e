package com.raltarel.qp.domain.configuration.branch;

public class BranchUnit {
}
