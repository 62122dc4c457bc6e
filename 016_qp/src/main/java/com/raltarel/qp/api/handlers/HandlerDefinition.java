/*
 * Pairs a handler's implementation string with its HandlerImplementationType.
 */
package com.raltarel.qp.api.handlers;

public interface HandlerDefinition {

    HandlerImplementationType getHandlerImplementationType();

    String getImplementation();
}
