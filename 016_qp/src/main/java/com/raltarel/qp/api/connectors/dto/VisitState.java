/*
 * Enumerates the states a visit can be reported in; JAXB's @XmlRootElement annotation marks the
 * enum for XML binding.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum VisitState {
    OK,
    NO_CALLABLE_VISITS,
    CONFIRM_NEEDED,
    DELIVERED_SERVICE_NEEDED,
    OUTCOME_NEEDED,
    OUTCOME_FOR_DELIVERED_SERVICE_NEEDED,
    OUTCOME_OR_DELIVERED_SERVICE_NEEDED,
    WRAPUP,
    VISIT_IN_DISPLAY_QUEUE,
    CALL_NEXT_TO_QUICK;
}
