/*
 * Lowercase string constants for the slide media type and for how a slide is positioned.
 */
package com.raltarel.qp.core.api.mcm;

/**
* Possible types for a MCM slide.
*/
public class SlideConstants {
    
    public static final String VIDEO = "video";
    public static final String IMAGE = "image";
    public static final String LINK = "link";

    /**
     * These positioning values form a separate group from the media type values above.
     */
    public static final String POSITION_FILL = "fill";
    public static final String POSITION_FIT = "fit";
    public static final String POSITION_STRETCH = "stretch";
    public static final String POSITION_CENTER = "center";

}
