package com.raltarel.qp.surfacexplorer.export.domain;

public class VerticalMessageJpaExport {
}
