/*
 * Parameters, time zone and session are supplied through setters before evaluate, which takes no
 * arguments and returns whether the condition holds.
 */
package com.raltarel.qp.api.cfm;

import java.io.Serializable;
import java.util.Map;

/**
 * A condition of a calling rule, evaluated on its parameters.
 */
public interface RuleConditionEvaluator {

    void setParameters(Map<String, Serializable> parameters);

    void setTimeZone(String timeZone);

    void setSession(CfmSession session);

    boolean evaluate();
}
