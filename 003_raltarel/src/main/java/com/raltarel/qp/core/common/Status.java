package com.raltarel.qp.core.common;

public enum Status {
}
