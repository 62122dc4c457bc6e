/*
 * Finds the first caller outside the audit package by walking a stack trace, and returns it as the
 * class name, a dot, and the method name.
 */
package com.raltarel.qp.core.aaa.audit.api;

import com.raltarel.qp.exception.QException;

public class StacktraceCodeOriginIdentifier {

    private static final String IGNORE_PACKAGE_PREFIX = "com.raltarel.qp.core.aaa.audit";

    public String getOriginatingMethod(){

        String originatingMethod = null;

        Exception originStack = new Exception();

        // The trace examined is the one QException.getQPStackTrace returns for the exception
        // created just above.
        Throwable newException = QException.getQPStackTrace(originStack);

        StackTraceElement[] stackTrace = newException.getStackTrace();

        if(stackTrace.length > 0) {
            for(StackTraceElement element : stackTrace) {
                String className = element.getClassName();

                // The test is a plain string prefix, so any class whose name starts with it is
                // skipped. If every frame is skipped or the trace is empty, null is returned.
                if(notAuditClass(className)) {
                    originatingMethod = className + "." + element.getMethodName();
                    break;
                }
            }
        }

        return originatingMethod;
    }


    private boolean notAuditClass(String className) {
        return !(className.startsWith(IGNORE_PACKAGE_PREFIX));
    }
}
