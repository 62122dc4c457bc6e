/*
 * Orders fault severities by a numeric level, from FATAL at 1 to DEBUG at 5.
 */
package com.raltarel.qp.core.util;

/**
 * Severity of a fault event. A lower level number is more severe.
 */
public enum FaultSeverity {
    FATAL(1), ERROR(2), WARN(3), INFO(4), DEBUG(5);

    private final int level;

    FaultSeverity(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
