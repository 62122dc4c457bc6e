/*
 * Describes one touch-device screen format together with the surface applications built for it.
 * Two instances count as equal when type name, width and height match, however they were loaded.
 */
package com.raltarel.qp.surfaceexplorer.manager.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A screen size of touch devices with the surface applications made for it.
 */
public class SurfaceDeviceTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the String constructor and has no setter. The no-argument constructor leaves it
     * null.
     */
    private String deviceType;

    private Integer screenWidth;

    private Integer screenHeight;

    private String borderImagePath;

    /**
     * Starts as an empty list. The getter hands out this list itself, so adding to the returned
     * list changes this object.
     */
    private List<SurfaceApplicationDto> touchScreenApplications = new ArrayList<>();

    public SurfaceDeviceTypeDto() {
    }

    public SurfaceDeviceTypeDto(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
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

    public String getBorderImagePath() {
        return borderImagePath;
    }

    public void setBorderImagePath(String borderImagePath) {
        this.borderImagePath = borderImagePath;
    }

    public List<SurfaceApplicationDto> getTouchScreenApplications() {
        return touchScreenApplications;
    }

    public void setTouchScreenApplications(List<SurfaceApplicationDto> touchScreenApplications) {
        this.touchScreenApplications = touchScreenApplications;
    }

    /**
     * Device types are equal when device and screen size are; the applications are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SurfaceDeviceTypeDto)) {
            return false;
        }
        SurfaceDeviceTypeDto that = (SurfaceDeviceTypeDto) o;
        // Example: type "tablet", 1024 by 768 on both sides gives true, even if one lists two
        // applications and the other none. A null field matches only a null field.
        return Objects.equals(deviceType, that.deviceType) && Objects.equals(screenWidth, that.screenWidth)
                && Objects.equals(screenHeight, that.screenHeight);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Changing width or height while the object is a
        // hash set element or map key leaves it stored under a stale hash.
        return Objects.hash(deviceType, screenWidth, screenHeight);
    }
}
