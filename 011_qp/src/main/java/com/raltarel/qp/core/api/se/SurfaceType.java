/*
 * Mutable holder describing a surface type: the surface group it allows, screen width and height,
 * a multi-page flag and an allowed-device code. All fields are wrapper types, so each reads null
 * until a setter fills it.
 */
package com.raltarel.qp.core.api.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;

/**
 * Surface type data; the entity maps it by overriding the getters.
 */
public class SurfaceType {

    private Long id;
    /**
     * Stored exactly as passed in; this class does no checking of the group.
     */
    private SurfaceGroup allowedSurfaceGroup;
    private Integer screenWidth;
    private Integer screenHeight;
    /**
     * Boolean wrapper with three states: true, false, and null when never set. Unboxing a null
     * into a boolean throws NullPointerException.
     */
    private Boolean multiPage;
    /**
     * Integer code kept as given; no range is checked here.
     */
    private Integer allowedDevice;

    public SurfaceType() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SurfaceGroup getAllowedSurfaceGroup() {
        return allowedSurfaceGroup;
    }

    public void setAllowedSurfaceGroup(SurfaceGroup allowedSurfaceGroup) {
        this.allowedSurfaceGroup = allowedSurfaceGroup;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    public Boolean getMultiPage() {
        return multiPage;
    }

    public void setMultiPage(Boolean multiPage) {
        this.multiPage = multiPage;
    }

    public Integer getAllowedDevice() {
        return allowedDevice;
    }

    public void setAllowedDevice(Integer allowedDevice) {
        this.allowedDevice = allowedDevice;
    }
}
