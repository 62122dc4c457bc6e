/*
 * Makes an export copy of a font style that keeps style, url and weight and replaces the linked
 * content resource object with just its file name. The id and the resource object are marked
 * @JsonIgnore on both getter and setter, so JSON output and input only see the plain fields and
 * contentResourceFilename.
 */
package com.raltarel.qp.cms.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cms.ContentResourceJpa;
import com.raltarel.qp.core.domain.cms.FontStyleJpa;

public class FontStyleJpaExport extends FontStyleJpa {

    /**
     * Null when the source style has no content resource; otherwise the value of the resource's
     * getFile.
     */
    private String contentResourceFilename;

    public FontStyleJpaExport() {
    }

    public FontStyleJpaExport(FontStyleJpa fontStyle) {
        setStyle(fontStyle.getStyle());
        setUrl(fontStyle.getUrl());
        setWeight(fontStyle.getWeight());
        if (fontStyle.getContentResource() != null) {
            this.contentResourceFilename = fontStyle.getContentResource().getFile();
        }
    }

    public String getContentResourceFilename() {
        return contentResourceFilename;
    }

    public void setContentResourceFilename(String contentResourceFilename) {
        this.contentResourceFilename = contentResourceFilename;
    }

    /**
     * Methods to *hide* unused or irrelevant properties from the export
     */

    @JsonIgnore
    @Override
    public Integer getId() {
        return super.getId();
    }

    @JsonIgnore
    @Override
    public void setId(Integer id) {
        super.setId(id);
    }

    /**
     * The full resource object is hidden so only its file name reaches the export.
     */
    @JsonIgnore
    @Override
    public ContentResourceJpa getContentResource() {
        return super.getContentResource();
    }

    @JsonIgnore
    @Override
    public void setContentResource(ContentResourceJpa contentResource) {
        super.setContentResource(contentResource);
    }

}
