package com.raltarel.qp.se.export.domain;

public class SurfaceComponentTemplateExport {
}
