package com.raltarel.qp.core.widget.connector.adapter;

import java.io.Serializable;

public class WidgetInstanceAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    public WidgetInstanceAdapter() {
    }
}
