package com.raltarel.qp.core.export.util;

public class CentralServletUtil {
}
