/*
 * Mutable holder of an activity's time and name, both kept as strings. The only constructor takes
 * time first, then name, so a query building it must select them in that order.
 */
package com.raltarel.qp.core.config.api.dto;

/**
 * A logged activity of an agent, as selected by a JPQL constructor expression.
 */
public class ActivityDto {

    private String time;

    private String name;

    public ActivityDto(String time, String name) {
        this.time = time;
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
