/*
 * JAXB element fontStyle: id, style, weight and url are attributes, and an optional
 * contentResource child holds a file path with its checksum. JAXB fills the fields directly
 * through FIELD access, so the accessors serve only Java callers.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "fontStyle")
public class JiqlFontStyleXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "style")
    private String style;

    /**
     * Weight is text rather than a number, so any value is accepted as is.
     */
    @XmlAttribute(name = "weight")
    private String weight;

    @XmlAttribute(name = "url")
    private String url;

    /**
     * Nested as a child element and left out of the XML when null.
     */
    @XmlElement(name = "contentResource")
    private JiqlContentResourceXml contentResource;

    public JiqlFontStyleXml() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public JiqlContentResourceXml getContentResource() {
        return contentResource;
    }

    public void setContentResource(JiqlContentResourceXml contentResource) {
        this.contentResource = contentResource;
    }
}
