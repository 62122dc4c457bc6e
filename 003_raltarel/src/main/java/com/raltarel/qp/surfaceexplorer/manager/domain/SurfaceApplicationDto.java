/*
 * Carries one surface application for display and editing: id, name, HTML, the device type it
 * targets and the journey content bound to it. It also carries a flag telling whether that content
 * was edited.
 */
package com.raltarel.qp.surfaceexplorer.manager.domain;

import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;

import java.io.Serializable;

/**
 * A surface application as the surface explorer shows it, with the journey content being edited for it.
 */
public class SurfaceApplicationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    private String html;

    /**
     * SurfaceDeviceTypeDto.equals ignores its application list, so this reference plays no part in
     * comparing device types.
     */
    private SurfaceDeviceTypeDto touchDeviceType;

    private VerticalMessageDataHolder verticalMessageContent;

    /**
     * Only flagContentChanged writes this field, and there is no setter, so once set it stays true
     * for the life of the object. A fresh instance starts false.
     */
    private boolean contentChanged;

    public void flagContentChanged() {
        this.contentChanged = true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public SurfaceDeviceTypeDto getTouchDeviceType() {
        return touchDeviceType;
    }

    public void setTouchDeviceType(SurfaceDeviceTypeDto touchDeviceType) {
        this.touchDeviceType = touchDeviceType;
    }

    public VerticalMessageDataHolder getVerticalMessageContent() {
        return verticalMessageContent;
    }

    public void setVerticalMessageContent(VerticalMessageDataHolder verticalMessageContent) {
        this.verticalMessageContent = verticalMessageContent;
    }

    public boolean isContentChanged() {
        return contentChanged;
    }
}
