/*
 * Ten built-in fonts, each holding one FontDTO with a numeric id, a CSS font-family list with a
 * generic fallback, a set of styles and the format truetype. Style ids run from 1 to 25 without
 * gaps or repeats across the whole enum, so a new style must take the next free number. Five fonts
 * carry the four combinations of normal or bold weight with normal or italic style; the other five
 * carry only the default combination. Weight and style text comes from the CSS attribute defaults
 * or the string forms of the Swing bold and italic constants.
 */
package com.raltarel.qp.core.domain.cms;

import static com.raltarel.qp.core.domain.se.CSS.Attribute.FONT_STYLE;
import static com.raltarel.qp.core.domain.se.CSS.Attribute.FONT_WEIGHT;
import static javax.swing.text.StyleConstants.Bold;
import static javax.swing.text.StyleConstants.Italic;

import java.util.HashSet;

public enum StandardFont {

    /**
     * Each set is filled by an instance initializer on an anonymous HashSet subclass, so the
     * entries are added as the enum constant is built.
     */
    ALBANY(new FontDTO(1, "Albany, sans-serif", new HashSet<FontStyleDTO>() {
        {
            // Ids 1 to 4 cover normal, bold, italic and bold italic, in that order; the other
            // four-style fonts repeat this order.
            add(new FontStyleDTO(1, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(2, null, null, Bold.toString(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(3, null, null, FONT_WEIGHT.getDefaultValue(), Italic.toString()));
            add(new FontStyleDTO(4, null, null, Bold.toString(), Italic.toString()));
        }
    }, "truetype")),

    /**
     * Only the default weight and style is defined, so this font has no bold or italic entry.
     */
    ANDALE_MODERN(new FontDTO(2, "Andale Mono, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(5, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));

        }
    }, "truetype")),

    ARIAL(new FontDTO(3, "Arial, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(6, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
        }
    }, "truetype")),

    COURIER(new FontDTO(4, "Courier, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(7, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(8, null, null, Bold.toString(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(9, null, null, FONT_WEIGHT.getDefaultValue(), Italic.toString()));
            add(new FontStyleDTO(10, null, null, Bold.toString(), Italic.toString()));
        }
    }, "truetype")),

    CUMBERLAND(new FontDTO(5, "Cumberland, monospace", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(11, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(12, null, null, Bold.toString(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(13, null, null, FONT_WEIGHT.getDefaultValue(), Italic.toString()));
            add(new FontStyleDTO(14, null, null, Bold.toString(), Italic.toString()));
        }
    }, "truetype")),

    THORNDALE(new FontDTO(6, "Thorndale, serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(15, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(16, null, null, Bold.toString(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(17, null, null, FONT_WEIGHT.getDefaultValue(), Italic.toString()));
            add(new FontStyleDTO(18, null, null, Bold.toString(), Italic.toString()));
        }
    }, "truetype")),

    TREBUCHET(new FontDTO(7, "Trebuchet MS, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(19, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(20, null, null, Bold.toString(), FONT_STYLE.getDefaultValue()));
            add(new FontStyleDTO(21, null, null, FONT_WEIGHT.getDefaultValue(), Italic.toString()));
            add(new FontStyleDTO(22, null, null, Bold.toString(), Italic.toString()));
        }
    }, "truetype")),

    UNIVERS(new FontDTO(8, "Univers, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(23, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));

        }
    }, "truetype")),

    UNIVERS_CONDENSED(new FontDTO(9, "Univers Condensed, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(24, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));

        }
    }, "truetype")),

    UNIVERS_MOBILE(new FontDTO(10, "Univers Mobile, sans-serif", new HashSet<FontStyleDTO>() {
        {
            add(new FontStyleDTO(25, null, null, FONT_WEIGHT.getDefaultValue(), FONT_STYLE.getDefaultValue()));

        }
    }, "truetype"));

    /**
     * Set once in the constructor and never reassigned.
     */
    private FontDTO fontDTO;

    private StandardFont(FontDTO fontDTO) {
        this.fontDTO = fontDTO;
    }

    /**
     * Returns the single instance built when the enum loads, not a copy.
     */
    public FontDTO getFontDTO() {
        return fontDTO;
    }
}
