/*
 * Carries one surface definition to and from XML as a JAXB-bound bean. The root element is
 * surface. Scalar settings such as id, name, html and the timing values are written as attributes.
 * The surface type, device type and dimensions are written as child elements. Field access means
 * JAXB reads and writes the fields directly, so the getters and setters serve only Java callers
 * and hold no logic.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds every non-static, non-transient field, so adding a field here also adds it to
 * the XML unless it is marked XmlTransient.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "surface")
public class JiqlSurfaceApplicationXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id", required = true)
    private Integer id;

    /**
     * Starts as false, so an object built in code, or unmarshalled from XML without a delete
     * attribute, reports false rather than null; calling the setter with null removes that
     * default.
     */
    @XmlAttribute(name="delete", required = true)
    private Boolean delete = false;

    @XmlAttribute(name="name", required = true)
    private String name;

    @XmlAttribute(name = "html", required = true)
    private String html;

    /**
     * JAXB maps a java.util.Date to xsd:dateTime by default, so the attribute holds a date-time
     * string rather than a number.
     */
    @XmlAttribute(name = "modifyTime", required = true)
    private Date modifyTime;

    @XmlAttribute(name = "timeBeforeRestart", required = true)
    private Long timeBeforeRestart;

    @XmlAttribute(name = "callpageEnabled", required = false)
    private Boolean callpageEnabled;

    @XmlAttribute(name = "events",required = false)
    private String events;

    /**
     * A null list leaves the widgetAttributes wrapper out, while an empty list writes an empty
     * wrapper; after unmarshalling, the field stays null when the wrapper is absent.
     */
    @XmlElementWrapper(name = "widgetAttributes", required = false)
    @XmlElement(name = "widgetAttribute", required = false)
    private List<JiqlWidgetAttributeXml> widgetAttributes;

    /**
     * Bound as a child element, so it is written after all attribute-bound fields, which always
     * sit on the start tag whatever their declaration order.
     */
    @XmlElement(name = "surfaceType", required = true)
    private SurfaceGroup surfaceType;

    @XmlElement(name = "deviceType", required = true)
    private DefaultDeviceType deviceType;

    /**
     * Width and height are boxed, so an unset dimension stays null and its element is left out of
     * the output.
     */
    @XmlElement(name = "width", required = true)
    private Integer width;

    @XmlElement(name = "height", required = true)
    private Integer height;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getTimeBeforeRestart() {
        return timeBeforeRestart;
    }

    public void setTimeBeforeRestart(Long timeBeforeRestart) {
        this.timeBeforeRestart = timeBeforeRestart;
    }

    public Boolean getCallpageEnabled() {
        return callpageEnabled;
    }

    public void setCallpageEnabled(Boolean callpageEnabled) {
        this.callpageEnabled = callpageEnabled;
    }

    public List<JiqlWidgetAttributeXml> getWidgetAttributes() {
        return widgetAttributes;
    }

    public void setWidgetAttributes(List<JiqlWidgetAttributeXml> widgetAttributes) {
        this.widgetAttributes = widgetAttributes;
    }

    public SurfaceGroup getSurfaceType() {
        return surfaceType;
    }

    public void setSurfaceType(SurfaceGroup surfaceType) {
        this.surfaceType = surfaceType;
    }

    public DefaultDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DefaultDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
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
