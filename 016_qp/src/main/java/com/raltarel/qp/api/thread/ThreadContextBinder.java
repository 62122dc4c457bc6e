/*
 * Both calls take no arguments, so any context comes from the implementation itself.
 */
package com.raltarel.qp.api.thread;

/**
 * Binds context to the current thread for the work it does next; cleanUp removes it again.
 */
public interface ThreadContextBinder {

    void bind();

    void cleanUp();
}
