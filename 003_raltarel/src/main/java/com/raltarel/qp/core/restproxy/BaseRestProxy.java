package com.raltarel.qp.core.restproxy;

public class BaseRestProxy {
}
