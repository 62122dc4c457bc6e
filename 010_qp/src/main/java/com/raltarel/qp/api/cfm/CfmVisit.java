/*
 * Exposes the appointment id, the appointment start time as a string and the visit's named
 * serializable parameters.
 */
package com.raltarel.qp.api.cfm;

import java.io.Serializable;
import java.util.Map;

/**
 * A visit as the segmentation rules see it.
 */
public interface CfmVisit {

    Integer getAppointmentId();

    String getAppointmentStartTime();

    Map<String, Serializable> getParameterMap();
}
