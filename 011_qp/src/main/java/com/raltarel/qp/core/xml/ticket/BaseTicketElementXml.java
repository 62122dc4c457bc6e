/*
 * Holds the placement shared by every kind of ticket element: position, size, rotation, a data key
 * and a stacking order. The binding annotations sit on the getters, each paired with a setter, so
 * x and y appear in XML as posx and posy. Subclasses fill the fields through the protected
 * constructor and name their kind through getTicketElementType.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ticketElement")
public abstract class BaseTicketElementXml implements XmlUtil.Xml, TicketElement {
    private static final long serialVersionUID = 1L;

    private int x;
    private int y;
    private int width;
    private int height;
    private int rotation;
    private String dataKey;
    /**
     * Sets the stacking order. TicketElementComparator sorts elements by this value in ascending
     * order, so lower values come first.
     */
    private int zIndex;

    public BaseTicketElementXml() {
    }

    protected BaseTicketElementXml(int x, int y, int width, int height, int rotation, String dataKey, int zIndex) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dataKey = dataKey;
        this.zIndex = zIndex;
    }

    @XmlAttribute(name = "posx", required = true)
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    @XmlAttribute(name = "posy", required = true)
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @XmlAttribute(name = "width", required = true)
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @XmlAttribute(name = "height", required = true)
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Optional in XML; when the attribute is absent, the int field keeps 0.
     */
    @XmlAttribute(name = "rotation", required = false)
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @XmlAttribute(name = "data", required = true)
    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @XmlAttribute(name = "zIndex", required = false)
    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Has no setter and no annotation, so it is not written as an XML attribute. It only tells
     * callers which subclass they hold.
     */
    public abstract TicketElementType getTicketElementType();
}
