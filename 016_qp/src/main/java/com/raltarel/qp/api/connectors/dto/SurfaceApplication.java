/*
 * Describes one surface application: its HTML text, width and height, a device type code, a
 * SurfaceGroup, a call-page flag, a restart delay, the last modification time and its widget
 * attributes. As a JAXB root element and Serializable bean, it only stores what the setters put
 * in; it neither parses the HTML nor checks the sizes.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SurfaceApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String html;
    private Integer width;
    private Integer height;
    private Integer deviceTypeCode;
    private SurfaceGroup surfaceType;
    /**
     * Boolean rather than boolean, so there are three states: true, false and null. Using
     * getCallpageEnabled() directly in an if statement throws NullPointerException when the value
     * is null.
     */
    private Boolean callpageEnabled;
    /**
     * Boxed Long with no unit fixed by this class. It is null when no delay was set.
     */
    private Long timeBeforeRestart;
    /**
     * Date is mutable and the getter returns this same instance, so a caller that calls setTime on
     * the returned value changes this object.
     */
    private Date modifyTime;
    /**
     * Starts empty, not null. The getter returns the live list, so callers can add widget
     * attributes through it directly.
     */
    private List<WidgetAttribute> widgetAttributes = new ArrayList<WidgetAttribute>();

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

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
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

    public Integer getDeviceTypeCode() {
        return deviceTypeCode;
    }

    public void setDeviceTypeCode(Integer deviceTypeCode) {
        this.deviceTypeCode = deviceTypeCode;
    }

    public SurfaceGroup getSurfaceType() {
        return surfaceType;
    }

    public void setSurfaceType(SurfaceGroup surfaceType) {
        this.surfaceType = surfaceType;
    }

    public Boolean getCallpageEnabled() {
        return callpageEnabled;
    }

    public void setCallpageEnabled(Boolean callpageEnabled) {
        this.callpageEnabled = callpageEnabled;
    }

    public Long getTimeBeforeRestart() {
        return timeBeforeRestart;
    }

    public void setTimeBeforeRestart(Long timeBeforeRestart) {
        this.timeBeforeRestart = timeBeforeRestart;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<WidgetAttribute> getWidgetAttributes() {
        return widgetAttributes;
    }

    public void setWidgetAttributes(List<WidgetAttribute> widgetAttributes) {
        this.widgetAttributes = widgetAttributes;
    }
}
