/*
 * Segmentation condition that holds for a visit exactly when it has an appointment id; the
 * parameters, time zone and queue type it receives are accepted and ignored.
 */
package com.raltarel.qp.jiql.core.cfm.segmentationRules;

import com.raltarel.qp.api.cfm.CfmVisit;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.cfm.SegmentationConditionEvaluator;

public class VisitAppointmentEvaluator implements SegmentationConditionEvaluator {

    private CfmVisit visit;

    @Override
    public void setVisit(CfmVisit visit) {
        this.visit = visit;
    }

    @Override
    public void setParameters(String parameters) {

    }

    @Override
    public void setTimeZone(String timeZone) {

    }

    @Override
    public void setQueueType(QueueType queueType) {

    }

    @Override
    public boolean evaluate() {
        // Needs setVisit first; a null visit throws here.
        if (visit.getAppointmentId() != null) {
            return true;
        } else {
            return false;
        }
    }
}
