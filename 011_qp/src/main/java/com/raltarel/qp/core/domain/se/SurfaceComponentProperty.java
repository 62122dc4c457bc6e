/*
 * Each constant carries a fixed string that getName returns. The strings mix hyphenated, camelCase
 * and underscore styles, so any lookup must match the exact stored text.
 */
package com.raltarel.qp.core.domain.se;

public enum SurfaceComponentProperty {

    BACKGROUND_COLOR("background-color"),
    SERVICE("service"),

    // general inputs
    IMAGE("image"),
    PRESSED_IMAGE("pressedImage"),
    DISABLED_IMAGE("disabledImage"),
    TEXT_SINGLE("text_single"),
    /**
     * The string differs from the constant name: TEXT_MULTIPLE_ROW_2 maps to "text_2" and
     * TEXT_MULTIPLE_ROW_3 to "text_3".
     */
    TEXT_MULTIPLE_ROW_2("text_2"),
    TEXT_MULTIPLE_ROW_3("text_3"),
    TEXT_AREA("text_area"),

    // font
    FONT("font"),
    FONT_SIZE("fontSize"),
    FONT_WEIGHT("fontWeight"),
    FONT_STYLE("fontStyle"),
    COLOR("color"),

    // position
    TEXT_POSITION("text-position"),
    REF("ref"),
    TEXT_ALIGN("text-align"),
    POSITION("position"),

    // border
    BORDER("border"),
    BORDER_STYLE("border-style"),
    SIZE("size"),

    URL("url"),
    BORDER_COLOR("border-color"),
    BORDER_WIDTH("border-width"),
    KEEP_ASPECT_RATIO("keep-aspect-ratio"),
    SCALING("scaling"),
    MUTED("muted"),

    // name of the widget
    WIDGET("widget"),

    SYSTEM("system"),

    PARAMETER_NAME("parameter_name"),
    
    // barcode
    BARCODE_TYPE("barcode_type"),
    BARCODE_CHECKSUM("barcode_checksum"),	

    ROTATION("rotation"),
    RESTART_TIME("restart_time"),
    
    PREVIEW_TEXT("preview_text"),
    
    MAX_ROWS("max_rows");

    /**
     * Set once by the constructor for each constant and never changed afterwards.
     */
    private String name;

    private SurfaceComponentProperty(String name) {
        this.name = name;
    }

    /**
     * Returns the stored string, not Enum.name(): BACKGROUND_COLOR.getName() gives
     * "background-color", while name() gives "BACKGROUND_COLOR".
     */
    public String getName() {
        return name;
    }

}
