package com.raltarel.qp.core.websocket;

public interface ConnectionRegistry {
}
