package com.raltarel.qp.api.msg;

public enum MessageType {
    COMMAND,
    RESPONSE,
    EVENT,
    ERROR,
    ACK,
    HEARTBEAT
}
