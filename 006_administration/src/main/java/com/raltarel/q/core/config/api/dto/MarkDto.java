/*
 * Serializable mark with an id, a name and a numeric code, collected in the marks list of
 * MarkTypeDto.
 */
package com.raltarel.q.core.config.api.dto;

import java.io.Serializable;

/**
 * A mark of a mark type.
 */
public class MarkDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * An Integer, so a mark without a code carries null.
     */
    private Integer code;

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

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
