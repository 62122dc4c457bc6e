/*
 * Stores a font in cms_font together with its set of styles, which are linked through the
 * cms_font_font_styles join table. The id is set by the caller rather than generated. Saving,
 * merging or deleting a font cascades to its styles, and loading a font always loads them.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A font as sent from central, with central's id, and its styles.
 */
@Entity
@Table(name = "cms_font")
public class FontJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String fontFamily;
    private Set<FontStyleJpa> fontStyles;
    private String format;
    private Date modifyTime;

    /**
     * There is no generator, so the caller must set the id before saving.
     */
    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "font_family", nullable = false)
    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * With cascade ALL and orphan removal, a style dropped from the set is deleted when the font
     * is saved, and deleting the font deletes its styles and join rows. The eager fetch loads the
     * styles with every font.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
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

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
