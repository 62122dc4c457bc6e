/*
 * Bean holding an appointment resource's numeric id and name. The no-argument constructor leaves
 * both fields null for later setter calls, while the two-argument one parses the id text.
 */
package com.raltarel.qp.stat.json;

/**
 * Calendar resource of an appointment.
 */
public class Resource {

    private Long id;
    private String name;

    public Resource() {
    }

    /**
     * The id is the calendar's resource id text, e.g. "12"; it must be a whole number.
     */
    public Resource(String id, String name) {
        // Long.valueOf throws NumberFormatException for text such as "12a" or null, so no Resource
        // is built from a non-numeric id.
        this.id = Long.valueOf(id);
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
