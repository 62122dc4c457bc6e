/*
 * Immutable rectangle given by its top-left x and y plus its width and height.
 * TicketTemplateParser fills it from a verticalMessageElement's posx, posy, width and height
 * attributes.
 */
package com.raltarel.qp.surfaceexplorer.util.ticketparsing;

import java.io.Serializable;

/**
 * A rectangle on a ticket: position and size in ticket pixels.
 */
public class PositionedArea implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the four int fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    private int x;
    private int y;
    private int width;
    private int height;

    public PositionedArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
