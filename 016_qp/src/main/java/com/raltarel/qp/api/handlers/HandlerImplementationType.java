/*
 * Lists the implementation kinds a HandlerDefinition can report.
 */
package com.raltarel.qp.api.handlers;

/**
 * How a command or event handler is implemented: a JVM class on the classpath, or a script for
 * the script engine of that name.
 */
public enum HandlerImplementationType {
    JAVA,
    JAVASCRIPT,
    GROOVY
}
