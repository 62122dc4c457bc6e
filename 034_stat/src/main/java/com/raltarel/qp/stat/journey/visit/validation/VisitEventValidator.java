/*
 * Rejects a malformed add-mark or remove-mark event by throwing InvalidEventFormatException at the
 * first failed check. The check covers branch id, event type, event time, the parameter map, and
 * four required mark parameters.
 */
package com.raltarel.qp.stat.journey.visit.validation;

import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.stat.event.InvalidEventException;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;

import org.apache.commons.lang.StringUtils;

public class VisitEventValidator {

	public void validateMarkEvent(StatVisitEvent event) throws InvalidEventException {
		// Checks run in order and stop at the first failure; a branch id of zero or below is
		// rejected like a missing one.
		if (event.getBranchId() == null || event.getBranchId() <= 0) {
			throw new InvalidEventFormatException("Mark event branch id must be set");
		} else if (event.getEventType() == null || (!event.getEventType().equals(VisitEventType.ADD_MARK) && !event.getEventType().equals(VisitEventType.REMOVE_MARK))) {
			throw new InvalidEventFormatException("Mark event type is invalid");
		} else if (StringUtils.isBlank(event.getEventTime())) {
			throw new InvalidEventFormatException("Mark event time must be specified");
		} else if (event.getParameters() == null) {
			throw new InvalidEventFormatException("Mark event parameter map must be specified");
		} else if (event.getParameters().size() == 0) {
			throw new InvalidEventFormatException("Mark event parameter map must not be empty");
		}
		// These checks run only after the map is known to be non-null and non-empty; each of the
		// four names must map to a non-null value.
		validateMarkEventParameter(event, "markOriginId");
		validateMarkEventParameter(event, "markName");
		validateMarkEventParameter(event, "markTypeOriginId");
		validateMarkEventParameter(event, "markTypeName");
	}

	/**
	 * Only a null result is rejected, so a parameter that is present with an empty value passes.
	 */
	private void validateMarkEventParameter(StatVisitEvent event, String parameterName) throws InvalidEventException {
		if (event.getParameter(parameterName) == null) {
			throw new InvalidEventFormatException("Mark parameter [" + parameterName + "] is not set");
		}
	}
}
