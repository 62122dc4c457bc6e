/*
 * Holds a branch id with its time zone as a read-only pair: both fields are final, set once in the
 * constructor and only read afterwards, and either may be null.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.TimeZone;

/**
 * Id and time zone of a branch, as selected by a JPQL constructor expression.
 */
public class BranchIdAndTimeZone {

    private final Integer id;

    private final TimeZone timeZone;

    public BranchIdAndTimeZone(Integer id, TimeZone timeZone) {
        this.id = id;
        this.timeZone = timeZone;
    }

    public Integer getId() {
        return id;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
