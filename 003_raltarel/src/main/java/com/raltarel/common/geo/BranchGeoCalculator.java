package com.raltarel.common.geo;

public class BranchGeoCalculator {
}
