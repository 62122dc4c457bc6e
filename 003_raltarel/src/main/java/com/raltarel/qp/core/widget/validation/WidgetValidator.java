package com.raltarel.qp.core.widget.validation;

public interface WidgetValidator {
}
