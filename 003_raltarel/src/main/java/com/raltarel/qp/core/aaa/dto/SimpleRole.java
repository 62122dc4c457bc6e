/*
 * A serializable role with a name, a description and a set of module ids. The set starts empty, so
 * getModules never returns null unless setModules was given null.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A role by name, with the ids of the applications it opens.
 */
public class SimpleRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private Set<String> modules = new HashSet<>();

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

    /**
     * Returns the live set, so adding to it changes the role directly.
     */
    public Set<String> getModules() {
        return modules;
    }

    public void setModules(Set<String> modules) {
        this.modules = modules;
    }
}
