/*
 * Maps one row of cms_font_style: a font's style, weight and source URL, tied to a content
 * resource through the content_resource_id foreign key. The fields hold all the state. The JPA
 * provider fills and reads them, and callers use the plain getters and setters.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "cms_font_style")
public class FontStyleJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id comes from the 'font_styles' row of the shared id_gen table. With allocationSize 50
     * the provider reserves ids in blocks of 50, so ids can skip numbers, for example after a
     * restart.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "font_styles", allocationSize = 50)
    private Integer id;

    @Column(name = "style")
    private String style;

    @Column(name = "weight")
    private String weight;

    @Column(name = "url")
    private String url;

    /**
     * Many font styles may point to one content resource. The join column is nullable by default,
     * so a style can be saved without a content resource.
     */
    @ManyToOne
    @JoinColumn(name = "content_resource_id")
    private ContentResourceJpa contentResource;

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

    public ContentResourceJpa getContentResource() {
        return contentResource;
    }

    public void setContentResource(ContentResourceJpa contentResource) {
        this.contentResource = contentResource;
    }
}
