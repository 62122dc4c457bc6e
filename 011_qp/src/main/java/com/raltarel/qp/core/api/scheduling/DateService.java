package com.raltarel.qp.core.api.scheduling;

import com.raltarel.qp.exception.QException;

/**
 * Throws instead of returning a holder with no weekend days when system parameters are missing.
 */
public interface DateService {

    /**
     * 
     * @return a {@link WeekHolder} instance.
     * @throws QException if there are no system parameters yet.
     */
    public WeekHolder createWeekHolder() throws QException;

}
