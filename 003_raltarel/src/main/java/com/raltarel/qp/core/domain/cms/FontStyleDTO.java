/*
 * Carries one style of a font: an id, its style and weight strings, the URL it is loaded from and
 * the content file behind it. It can be built empty and filled through setters, or filled in one
 * call through the five-argument constructor.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;

/**
 * A style of a font (style and weight) with the file and URL it is loaded from.
 */
public class FontStyleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String style;

    private String weight;

    private String url;

    /**
     * Gives the backing file's relative path and checksum; null when no file is attached.
     */
    private ContentResourceDTO contentResource;

    /**
     * No-argument constructor, so the bean can be built empty and filled through setters.
     */
    public FontStyleDTO() {
    }

    /**
     * Argument order differs from field order: id, contentResource, url, weight, style; weight and
     * style are both strings, so swapping them still compiles.
     */
    public FontStyleDTO(Integer id, ContentResourceDTO contentResource, String url, String weight, String style) {
        this.id = id;
        this.contentResource = contentResource;
        this.url = url;
        this.weight = weight;
        this.style = style;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ContentResourceDTO getContentResource() {
        return contentResource;
    }

    public void setContentResource(ContentResourceDTO contentResource) {
        this.contentResource = contentResource;
    }
}
