package com.raltarel.qp.cfm.export.domain;

public class BranchProfileJpaExport {
}
