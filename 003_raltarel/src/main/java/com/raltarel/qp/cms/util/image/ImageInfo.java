/*
 * An immutable value holding the pixel size of an image to draw and the coordinates where drawing
 * of its content begins. All four values are set once in the constructor and only read afterwards.
 */
package com.raltarel.qp.cms.util.image;

/**
 * Size of an image to draw, and where its content starts: xStart is the left margin, yStart the
 * base line of the first line of text.
 */
public class ImageInfo {

    private final int width;

    private final int height;

    private final int xStart;

    private final int yStart;

    public ImageInfo(int width, int height, int xStart, int yStart) {
        this.width = width;
        this.height = height;
        this.xStart = xStart;
        this.yStart = yStart;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getxStart() {
        return xStart;
    }

    public int getyStart() {
        return yStart;
    }
}
