/*
 * Holds an appointment event type: a name and a nullable generic flag. The name also serves as the
 * value that the DoubleColumnStatTable base exposes.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

public class DimAppointmentEventType extends DoubleColumnStatTable {
    private String name;
    private Boolean generic;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the wrapper, so the result is null until set; unboxing it to boolean then throws.
     */
    public Boolean isGeneric() {
        return generic;
    }

    public void setGeneric(Boolean generic) {
        this.generic = generic;
    }

    public String toString() {
        return "DimAppointmentEventType{" +
                "name='" + name + '\'' +
                ", generic='" + generic + '\'' +
                '}';
    }

    /**
     * The value is the same field as getName, so setName changes both.
     */
    @Override
    public String getValue() {
        return name;
    }
}
