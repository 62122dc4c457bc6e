/*
 * Holds a surface's width and height as nullable integers, set together by the two-argument
 * constructor or one at a time through the setters.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class SurfaceResolutionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null means unset; no range is enforced, so zero or negative values are stored as
     * given.
     */
    private Integer width;
    private Integer height;

    public SurfaceResolutionDTO() {
    }

    public SurfaceResolutionDTO(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
