/*
 * Binds a <font> element's name, size, bold and italic attributes through the annotated getters.
 * JAXB therefore reads and writes through each getter/setter pair rather than through the private
 * fields. The same accessors fulfil the TicketFont interface.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "font")
public class TicketFontXmlV3 implements XmlUtil.Xml, TicketFont {
    private String name;
    private int size;
    private boolean bold;
    private boolean italic;

    public TicketFontXmlV3() {
    }

    @Override
    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * size is a primitive int and bold and italic are primitive booleans, so missing attributes
     * read as 0 and false. All three are always written.
     */
    @Override
    @XmlAttribute(name = "size", required = true)
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    @XmlAttribute(name = "bold")
    public boolean isBold() {
        return bold;
    }

    @Override
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override
    @XmlAttribute(name = "italic")
    public boolean isItalic() {
        return italic;
    }

    @Override
    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
