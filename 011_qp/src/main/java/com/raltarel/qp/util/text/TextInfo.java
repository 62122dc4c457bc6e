/*
 * Mutable serializable bean holding one piece of text with its font family, style bits, size and
 * alignment. Each field has a plain getter and setter with no checks, so any field may be null or
 * zero.
 */
package com.raltarel.qp.util.text;

import java.io.Serializable;

/**
 * Text with its font and alignment, as rendered onto ticket images. fontStyle holds the
 * java.awt.Font style bits (BOLD 1, ITALIC 2).
 */
public class TextInfo implements Serializable {

    /**
     * Kept fixed, because a changed value makes instances serialized before the change fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String textValue;
    private String fontFamily;
    private int fontStyle;
    private int fontSize;
    private Alignment alignment;

    /**
     * Leaves the text, family and alignment null and the style and size at 0 until the setters
     * fill them.
     */
    public TextInfo() {
    }

    public TextInfo(String textValue, String fontFamily, int fontStyle, int fontSize, Alignment alignment) {
        this.textValue = textValue;
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        this.alignment = alignment;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Horizontal placement of the text lines.
     */
    public enum Alignment {
        /**
         * Only left and right are defined, so there is no centred value.
         */
        LEFT, RIGHT
    }
}
