package com.raltarel.qp.core.widget.export.domain;

public class WidgetExport {
}
