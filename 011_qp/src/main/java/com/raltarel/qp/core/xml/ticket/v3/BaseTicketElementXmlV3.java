/*
 * Holds the position, size, rotation, data key and stacking order that ticket elements share, and
 * maps them to XML through JAXB annotations on the getters. Coordinates and size become the posx,
 * posy, width and height attributes, rotation and zIndex become optional attributes, and the data
 * key becomes a nested element. Subclasses add their own properties and report their kind through
 * getTicketElementType.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Class used as template for other elements
@XmlRootElement(name = "ticketElement")
public abstract class BaseTicketElementXmlV3 implements XmlUtil.Xml, TicketElement {
    private static final long serialVersionUID = 1L;
    private int x;
    private int y;
    private int width;
    private int height;
    private int rotation;
    private String dataKey;
    private int zIndex;

    // Needed for JAXB
    public BaseTicketElementXmlV3() {
    }

    /**
     * Lets subclass constructors set every shared value at once; the no-argument constructor
     * instead leaves each int at 0 and dataKey null until JAXB calls the setters.
     */
    protected BaseTicketElementXmlV3(int x, int y, int width, int height, int rotation, String dataKey, int zIndex) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dataKey = dataKey;
        this.zIndex = zIndex;
    }

    @Override
    @XmlAttribute(name = "posx", required = true)
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    @XmlAttribute(name = "posy", required = true)
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    @XmlAttribute(name = "width", required = true)
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    @XmlAttribute(name = "height", required = true)
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Optional attribute: when an element in the XML has no rotation attribute, the field keeps
     * its default, so rotation reads back as 0; zIndex below behaves the same way.
     */
    @Override
    @XmlAttribute(name = "rotation", required = false)
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Written as a child element named data rather than as an attribute, unlike the other shared
     * values.
     */
    @Override
    @XmlElement(name = "data", required = true)
    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @Override
    @XmlAttribute(name = "zIndex", required = false)
    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public abstract TicketElementType getTicketElementType();
}
