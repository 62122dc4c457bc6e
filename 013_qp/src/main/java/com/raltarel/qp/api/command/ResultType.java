package com.raltarel.qp.api.command;

/**
 * Lists the encodings a command result value can take, from plain values to zipped strings.
 */
public enum ResultType {
    UNDEFINED,
    SIMPLE,
    STRING,
    STRING_ZIP,
    JSON,
    SERIALIZED_JAVA
}
