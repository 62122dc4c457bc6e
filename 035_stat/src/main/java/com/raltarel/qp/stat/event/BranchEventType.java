package com.raltarel.qp.stat.event;

/**
 * This class contains the possible JMS type for a branch event
 */
public enum BranchEventType {
    /**
     * Declaration order fixes each constant's ordinal, so add new types at the end.
     */
    UPDATE,
    DELETE
}
