/*
 * Immutable holder of a ticket's width and height plus the area of its vertical message.
 * TicketTemplateParser builds one per parsed template, and callers must null-check
 * getPositionedArea.
 */
package com.raltarel.qp.surfaceexplorer.util.ticketparsing;

/**
 * Size of a ticket and the area of its vertical message, or null when it has none.
 */
public class TicketInfo {

    private final int width;
    private final int height;
    /**
     * Null when the template contains no verticalMessageElement at any depth below the root.
     */
    private final PositionedArea positionedArea;

    public TicketInfo(int width, int height, PositionedArea positionedArea) {
        this.width = width;
        this.height = height;
        this.positionedArea = positionedArea;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PositionedArea getPositionedArea() {
        return positionedArea;
    }
}
