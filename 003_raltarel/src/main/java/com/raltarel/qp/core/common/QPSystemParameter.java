package com.raltarel.qp.core.common;

public class QPSystemParameter {
}
