/*
 * Provides a thread factory that wraps the JDK default factory and changes only the names of the
 * threads it creates.
 */
package com.raltarel.qp.api.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for thread pools.
 */
public class ThreadPoolUtil {

    /**
     * Returns a factory whose threads are named prefix-1, prefix-2, ... so that pools can be told
     * apart in thread dumps and logs.
     */
    public static ThreadFactory getNamedThreadFactory(final String prefix) {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        // Each call gets its own counter, so numbering starts at 1 per factory, and AtomicInteger
        // keeps the numbers unique when threads are created at the same time.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // The default factory sets the thread group, non-daemon status and normal
                // priority, and only the name is changed afterwards.
                Thread thread = defaultFactory.newThread(runnable);
                thread.setName(prefix + "-" + count.incrementAndGet());
                return thread;
            }
        };
    }
}
