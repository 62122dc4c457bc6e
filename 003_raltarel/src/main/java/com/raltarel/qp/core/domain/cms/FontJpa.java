/*
 * JPA entity for table cms_font: one uniquely named font family with a format, a last-modified
 * timestamp and its set of styles. Mapping annotations sit on the getters, so the provider uses
 * property access.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "cms_font")
public class FontJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String fontFamily;
    private Set<FontStyleJpa> fontStyles;
    private String format;
    private Date modifyTime;

    public FontJpa() {
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "fonts", allocationSize = 50)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Unique and not null at the column level, so inserting a second font with the same family
     * name fails in the database.
     */
    @Column(name = "font_family", nullable = false, unique = true)
    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * Styles are linked through the join table cms_font_font_styles and loaded together with the
     * font. With cascade ALL and orphanRemoval, deleting the font also deletes its styles, and a
     * style removed from this set is deleted when the font is saved.
     */
    @OneToMany(targetEntity = FontStyleJpa.class, cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinTable(name = "cms_font_font_styles", joinColumns = { @JoinColumn(name = "font_id") }, inverseJoinColumns = { @JoinColumn(name = "font_style_id") })
    public Set<FontStyleJpa> getFontStyles() {
        return fontStyles;
    }

    public void setFontStyles(Set<FontStyleJpa> fontStyles) {
        this.fontStyles = fontStyles;
    }

    @Column(name = "format")
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Column(name = "modify_time")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
