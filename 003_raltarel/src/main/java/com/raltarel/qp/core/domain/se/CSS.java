/*
 * Names the CSS properties the code understands, each with its property name and initial value.
 * getAttribute maps a property name back to its constant by a linear search over the constants.
 */
package com.raltarel.qp.core.domain.se;

/**
 * The CSS properties read from the inline styles of ticket templates.
 */
public class CSS {

    /**
     * A CSS property, named as in a style attribute.
     */
    public enum Attribute {
        /**
         * FONT_FAMILY and TEXT_ALIGN carry null as their default, so getDefaultValue returns null
         * for those two.
         */
        BACKGROUND_IMAGE("background-image", "none"),
        FONT_FAMILY("font-family", null),
        FONT_SIZE("font-size", "medium"),
        FONT_STYLE("font-style", "normal"),
        FONT_WEIGHT("font-weight", "normal"),
        HEIGHT("height", "auto"),
        LEFT("left", "auto"),
        TEXT_ALIGN("text-align", null),
        TOP("top", "auto"),
        WIDTH("width", "auto"),
        Z_INDEX("z-index", "auto");

        /**
         * Parts of a "name: value" declaration split at ':'.
         */
        public static final Integer CSS_STYLE_PROPERTY_LENGTH = 2;

        private final String name;

        private final String defaultValue;

        Attribute(String name, String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return name;
        }

        /**
         * The initial value of the property in CSS, or null when it has none of its own.
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Returns the CSS name, so concatenation and logging print, for example, font-size rather
         * than FONT_SIZE.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The attribute with the property name, as written in lower case, or null for one not read.
     */
    public static Attribute getAttribute(String name) {
        for (Attribute attribute : Attribute.values()) {
            // The match is exact and case-sensitive, so 'Font-Size' or ' font-size' with a leading
            // space finds nothing. A null name returns null, since equals(null) is false.
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}
