package com.raltarel.qp.jiql.core.dm.connectors;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Aspect that logs errors thrown by device resource methods.
 */
public interface DeviceResourceLoggerAspect {
    
    /**
     * Around advice. It must proceed with the join point, and then either return the result or
     * rethrow.
     */
    Object logErrors(ProceedingJoinPoint pjp) throws Throwable;

}
