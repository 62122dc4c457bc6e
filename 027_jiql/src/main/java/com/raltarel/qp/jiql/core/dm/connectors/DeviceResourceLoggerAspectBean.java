/*
 * AspectJ around advice for device resource methods: it runs the intercepted call, reports any
 * failure, and rethrows it unchanged. Exceptions go through QExceptionMapper; other Throwables are
 * logged as errors.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.core.connectors.QExceptionMapper;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceResourceLoggerAspectBean implements DeviceResourceLoggerAspect {
    
    /**
     * Created here rather than injected, so each aspect bean has its own mapper.
     */
    private QExceptionMapper qExceptionMapper = new QExceptionMapper();

    @Override
    public Object logErrors(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
         try {
            result = pjp.proceed();
        } catch (Throwable t) {
            if (t instanceof Exception) {
                // The mapped response is discarded; the mapper call is made only for its side
                // effects.
                qExceptionMapper.toResponse((Exception) t);
            } else {
                Logger logger = LoggerFactory.getLogger(DeviceResourceLoggerAspectBean.class);
                logger.error("Error message: " + t.getMessage(), t);
            }
            // Always rethrown, so callers still see the original failure.
            throw t;
        }
        return result;
    }

}
