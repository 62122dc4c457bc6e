package com.raltarel.qp.core.domain.se;

/**
 * The CSS properties read from the inline styles of ticket templates.
 */
public class CSS {

    /**
     * A CSS property, named as in a style attribute.
     */
    public enum Attribute {
        BACKGROUND_IMAGE("background-image"),
        FONT_FAMILY("font-family"),
        FONT_SIZE("font-size"),
        FONT_STYLE("font-style"),
        FONT_WEIGHT("font-weight"),
        HEIGHT("height"),
        LEFT("left"),
        TEXT_ALIGN("text-align"),
        TOP("top"),
        WIDTH("width"),
        Z_INDEX("z-index");

        /**
         * Parts of a "name: value" declaration split at ':'.
         */
        public static final int CSS_STYLE_PROPERTY_LENGTH = 2;

        private final String name;

        Attribute(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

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
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}
