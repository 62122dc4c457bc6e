/*
 * A serializable bean carrying an id, a name and a list of calling rules. It has no logic of its
 * own, so callers read and fill it only through its getters and setters.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkProfileDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Starts as an empty list rather than null, so getRules can be added to at once; setRules
     * replaces the list with whatever is passed, which may be null.
     */
    private List<CallingRuleDto> rules = new ArrayList<>();

    public WorkProfileDto() {
    }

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

    public List<CallingRuleDto> getRules() {
        return rules;
    }

    public void setRules(List<CallingRuleDto> rules) {
        this.rules = rules;
    }
}
