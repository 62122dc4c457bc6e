/*
 * Models one surface entry as the JAXB-mapped XML element surface. Identity, naming, content and
 * timing values are attributes, while surface type, device type and dimensions are child elements,
 * with widget attributes as an optional wrapped list. Instances are filled by JAXB through the
 * implicit no-argument constructor and field access, or built up with setters before marshalling.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlWidgetAttributeXml;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "surface")
public class JiqlSurfaceApplicationXmlV2 implements XmlUtil.Xml {

    /**
     * Attributes marked required are not enforced while reading without schema validation, so any
     * of these fields may still be null.
     */
    @XmlAttribute(name="id", required=true)
    private Integer id;

    /**
     * The initializer makes delete false whenever the attribute is absent on read, because JAXB
     * only overwrites fields whose attributes appear. callpageEnabled has no initializer and stays
     * null in the same case.
     */
    @XmlAttribute(name="delete", required=true)
    private Boolean delete = false;

    @XmlAttribute(name="name", required=true)
    private String name;

    @XmlAttribute(name="html", required=true)
    private String html;

    /**
     * JAXB writes a Date attribute in xs:dateTime form.
     */
    @XmlAttribute(name="modifyTime", required=true)
    private Date modifyTime;

    /**
     * The value is kept as given, and no time unit is applied anywhere in this class.
     */
    @XmlAttribute(name="timeBeforeRestart", required=true)
    private Long timeBeforeRestart;

    @XmlAttribute(name="callpageEnabled", required=false)
    private Boolean callpageEnabled;

    /**
     * Widget attributes appear inside a widgetAttributes wrapper. When the wrapper is missing, the
     * field stays null.
     */
    @XmlElementWrapper(name="widgetAttributes", required = false)
    @XmlElement(name="widgetAttribute", required = false)
    private List<JiqlWidgetAttributeXml> widgetAttributes;

    /**
     * No propOrder is declared, so the order of these child elements on output is left to the JAXB
     * implementation.
     */
    @XmlElement(name="surfaceType", required=true)
    private SurfaceGroup surfaceType;

    /**
     * deviceType is a plain Integer here rather than a nested object.
     */
    @XmlElement(name = "deviceType", required=true)
    private Integer deviceType;

    @XmlElement(name = "width", required=true)
    private Integer width;

    @XmlElement(name = "height", required=true)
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

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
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
