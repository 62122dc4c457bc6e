/*
 * Holds a list of fonts for JAXB. The root element is fonts, and the list is written inside a
 * second, nested fonts wrapper with one font element per entry.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fonts" })
@XmlRootElement(name = "fonts")
public class JiqlFontListXml implements XmlUtil.Xml {

    @XmlElementWrapper(name = "fonts", required = false)
    @XmlElement(name = "font", required = false)
    private List<JiqlFontXml> fonts;

    public List<JiqlFontXml> getFonts() {
        return fonts;
    }

    public void setFonts(List<JiqlFontXml> fonts) {
        this.fonts = fonts;
    }

    // Creates the list lazily, so getFonts returns null until a font is added or setFonts is
    // called.
    public void addFont(JiqlFontXml font) {
        if (fonts == null) {
            fonts = new ArrayList<JiqlFontXml>();
        }
        fonts.add(font);
    }
}
