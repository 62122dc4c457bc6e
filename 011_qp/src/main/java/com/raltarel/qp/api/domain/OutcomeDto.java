/*
 * Holds an outcome's integer id and name, both null until they are set.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class OutcomeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;

    public OutcomeDto() {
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
}
