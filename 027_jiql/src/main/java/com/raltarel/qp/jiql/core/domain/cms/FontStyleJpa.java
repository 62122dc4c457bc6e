/*
 * Maps a single font style to cms_font_style, holding its style and weight as text along with the
 * source of the font, either a url or a content path. A style has no link back to its font; fonts
 * reach their styles through their own join table.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A style of a font, with central's id. The content resource is the path of the font file in the
 * content store, or null for a font served from a url.
 */
@Entity
@Table(name = "cms_font_style")
public class FontStyleJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String style;
    private String weight;
    private String url;
    private String contentResource;

    /**
     * The caller assigns the id, because no generator is declared.
     */
    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "style")
    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    @Column(name = "weight")
    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    @Column(name = "url")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This is only a path held as text, not a relation to ContentResourceJpa, so nothing here
     * keeps the two in step.
     */
    @Column(name = "content_resource")
    public String getContentResource() {
        return contentResource;
    }

    public void setContentResource(String contentResource) {
        this.contentResource = contentResource;
    }
}
