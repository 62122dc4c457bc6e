/*
 * Serializable mark type with its flags and its list of MarkDto marks. Every value is set through
 * plain setters, and the list is held directly.
 */
package com.raltarel.q.core.config.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mark type with its marks; outcome marks the type that holds the visit outcomes.
 */
public class MarkTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    /**
     * useCode and visible have get-style getters while outcome has an is-style one, so bean tools
     * see getUseCode, getVisible and isOutcome.
     */
    private boolean useCode;
    private boolean visible;
    private boolean outcome;
    /**
     * Starts empty, so a new object never returns null from getMarks.
     */
    private List<MarkDto> marks = new ArrayList<MarkDto>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getUseCode() {
        return useCode;
    }

    public void setUseCode(boolean useCode) {
        this.useCode = useCode;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isOutcome() {
        return outcome;
    }

    public void setOutcome(boolean outcome) {
        this.outcome = outcome;
    }

    public List<MarkDto> getMarks() {
        return marks;
    }

    /**
     * Keeps the given list rather than a copy, so the caller and this DTO share it.
     */
    public void setMarks(List<MarkDto> marks) {
        this.marks = marks;
    }
}
