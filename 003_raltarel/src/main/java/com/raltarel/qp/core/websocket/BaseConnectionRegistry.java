package com.raltarel.qp.core.websocket;

public class BaseConnectionRegistry {
}
