/*
 * Visit, parameter string, time zone and queue type are all set beforehand, since evaluate takes
 * no arguments.
 */
package com.raltarel.qp.api.cfm;

/**
 * A segmentation rule condition: tells whether a visit goes to a queue of the given type.
 */
public interface SegmentationConditionEvaluator {

    void setVisit(CfmVisit visit);

    void setParameters(String parameters);

    void setTimeZone(String timeZone);

    void setQueueType(QueueType queueType);

    boolean evaluate();
}
