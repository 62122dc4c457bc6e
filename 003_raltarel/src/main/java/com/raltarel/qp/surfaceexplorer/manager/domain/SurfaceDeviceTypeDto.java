package com.raltarel.qp.surfaceexplorer.manager.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen size of touch devices with the surface applications made for it.
 */
public class SurfaceDeviceTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer screenWidth;

    private Integer screenHeight;

    private String borderImagePath;

    private List<SurfaceApplicationDto> touchScreenApplications = new ArrayList<>();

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
}
