package com.raltarel.qp.api.event;

/**
 * Lists the kinds of branch event; only a reset is defined.
 */
public enum BranchEventType {
    RESET
}
