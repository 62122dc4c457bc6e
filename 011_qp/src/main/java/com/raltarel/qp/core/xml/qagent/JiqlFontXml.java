/*
 * Binds one font element through JAXB field access, with id, delete, fontFamily, format and
 * modifyTime as attributes and an optional fontStyles wrapper of fontStyle elements. No propOrder
 * is set, and the only child element is the fontStyles list. Values are filled through the setters
 * or by the unmarshaller, and no setter checks its input.
 */
package com.raltarel.qp.core.xml.qagent;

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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "font")
public class JiqlFontXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id", required = true)
    private Integer id;

    /**
     * Starts as FALSE, so a font built without setDelete is written with delete set to false, and
     * one read from XML lacking the attribute keeps FALSE.
     */
    @XmlAttribute(name = "delete", required = true)
    private Boolean delete = Boolean.FALSE;

    @XmlAttribute(name = "fontFamily", required = true)
    private String fontFamily;

    @XmlElementWrapper(name = "fontStyles", required = false)
    @XmlElement(name = "fontStyle", required = false)
    private List<JiqlFontStyleXml> fontStyles;

    @XmlAttribute(name = "format", required = true)
    private String format;

    /**
     * JAXB writes java.util.Date as an xs:dateTime string in the attribute and parses it back on
     * read.
     */
    @XmlAttribute(name = "modifyTime", required = true)
    private Date modifyTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public List<JiqlFontStyleXml> getFontStyles() {
        return fontStyles;
    }

    public void setFontStyles(List<JiqlFontStyleXml> fontStyles) {
        this.fontStyles = fontStyles;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
