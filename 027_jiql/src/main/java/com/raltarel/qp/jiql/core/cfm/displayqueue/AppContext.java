/*
 * Keeps one process-wide Spring ApplicationContext in a static field, so code created outside
 * Spring can look up beans once a context has been set; until then the getter returns null.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import org.springframework.context.ApplicationContext;

/**
 * Holds the Spring context handed over by ApplicationContextProvider, for code outside Spring
 * wiring.
 */
public class AppContext {

    private static ApplicationContext ctx;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        ctx = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return ctx;
    }
}
