package com.raltarel.qp.api.util;

public class VisitEventParameterValidator {
}
