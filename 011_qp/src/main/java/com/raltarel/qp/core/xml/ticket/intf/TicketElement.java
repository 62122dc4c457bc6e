/*
 * Defines what every ticket element must provide: position, size, rotation, data key, stacking
 * order and element type. Only position and size can be changed through this interface.
 */
package com.raltarel.qp.core.xml.ticket.intf;

import com.raltarel.qp.core.xml.ticket.TicketElementType;

public interface TicketElement {

    public static final String PRM_KEY = "prm";
    public static final String PRM_KEY_SEPARATOR = ":";

    int getX();
    void setX(int x);

    int getY();
    void setY(int y);

    int getWidth();
    void setWidth(int width);

    int getHeight();
    void setHeight(int height);

    int getRotation();

    String getDataKey();

    int getZIndex();

    TicketElementType getTicketElementType();

}
