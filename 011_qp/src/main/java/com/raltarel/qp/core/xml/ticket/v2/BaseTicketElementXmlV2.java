/*
 * Serves as the abstract JAXB-mapped base for every version-2 ticket element and holds the shared
 * placement data. Position, size, rotation and zIndex are written as XML attributes (posx, posy,
 * width, height, rotation, zIndex), and the data key is written as a child element named data.
 * Each concrete subclass fixes the element type by overriding getTicketElementType with a
 * constant. The mapping annotations are placed on the getters, so each mapped value needs a
 * matching setter to be filled during unmarshalling.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ticketElement")
public abstract class BaseTicketElementXmlV2 implements XmlUtil.Xml, TicketElement {

    private static final long serialVersionUID = 1L;

    private int x;  // position x
    private int y;  // position y
    private int width;
    private int height;
    private int rotation;
    private String dataKey;
    private int zIndex;

    /**
     * Subclass no-argument constructors call this implicitly, which lets JAXB create subclass
     * instances before it sets properties.
     */
    public BaseTicketElementXmlV2() {
    }

    /**
     * Protected, because only subclasses build elements with values. Subclasses without a zIndex
     * argument pass 0.
     */
    protected BaseTicketElementXmlV2(int x, int y, int width, int height, int rotation, String dataKey, int zIndex) {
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

    @Override
    @XmlAttribute(name = "rotation", required = false)
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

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

    /**
     * Left abstract so that each concrete class reports a fixed type no matter what data it holds.
     */
    @Override
    public abstract TicketElementType getTicketElementType();
}
