/*
 * Pairs a serializable result value with the ResultType that says how to decode it.
 */
package com.raltarel.qp.api.command;

import java.io.Serializable;

/**
 * The outcome of a command: the value and how it is encoded.
 */
public interface Result extends Serializable {

    Serializable getResult();

    ResultType getResultType();
}
