/*
 * JAXB-mappable, serializable bean carrying two strings, one for the video formats and one for the
 * image formats. Each string is stored and returned unchanged, with no parsing or validation.
 */
package com.raltarel.qp.core.api.mcm;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
* The allowed content formats as defined within MCM.
*/
@XmlRootElement
public class AllowedContentFormats implements Serializable {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Video formats.
     */
    private String allowedVideoFormats;

    /**
     * Image formats.
     */
    private String allowedImageFormats;


    /**
     * May be null if the setter was never called, since the field has no default.
     */
    public String getAllowedVideoFormats() {
        return allowedVideoFormats;
    }

    public void setAllowedVideoFormats(String allowedVideoFormats) {
        this.allowedVideoFormats = allowedVideoFormats;
    }

    public String getAllowedImageFormats() {
        return allowedImageFormats;
    }

    public void setAllowedImageFormats(String allowedImageFormats) {
        this.allowedImageFormats = allowedImageFormats;
    }


}
