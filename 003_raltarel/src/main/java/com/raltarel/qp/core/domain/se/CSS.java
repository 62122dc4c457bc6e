package com.raltarel.qp.core.domain.se;

public enum CSS {
}
