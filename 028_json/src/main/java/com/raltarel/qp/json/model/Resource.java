/*
 * Just an id and a name, both nullable; a CalAppointment refers to one of these.
 */
package com.raltarel.qp.json.model;

/**
 * A calendar resource an appointment is booked on (POJO).
 */
public class Resource {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
