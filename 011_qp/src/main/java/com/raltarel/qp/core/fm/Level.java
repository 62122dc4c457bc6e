/*
 * Each constant carries a fixed number, from 1 for FATAL to 5 for DEBUG; for example,
 * ERROR.level() returns 2 and WARN.level() returns 3.
 */
package com.raltarel.qp.core.fm;

/**
 * Fault severity. A lower level number is more severe.
 */
public enum Level {
    FATAL(1), ERROR(2), WARN(3), INFO(4), DEBUG(5);

    private final int level;

    Level(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
