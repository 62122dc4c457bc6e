/*
 * Builds an export copy of a font entity in which each attached style becomes a
 * FontStyleJpaExport, and hides the database id and the original style set from JSON. The copy
 * constructor takes family, format and modify time from the source and wraps its styles, so the
 * exported form carries styles under exportFontStyles instead of fontStyles. The no-argument
 * constructor leaves every field unset, which gives Jackson an instance it can fill when reading.
 */
package com.raltarel.qp.cms.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cms.FontJpa;
import com.raltarel.qp.core.domain.cms.FontStyleJpa;

import java.util.HashSet;
import java.util.Set;

public class FontJpaExport extends FontJpa {

    /**
     * Export-side copies of the styles; stays null when the source font had no style set, rather
     * than becoming an empty set.
     */
    private Set<FontStyleJpaExport> exportFontStyles;

    public FontJpaExport() {

    }
    
    public FontJpaExport(FontJpa fontItem) {
        setFontFamily(fontItem.getFontFamily());
        setFormat(fontItem.getFormat());
        setModifyTime(fontItem.getModifyTime());
        setupFontStyles(fontItem.getFontStyles());
    }
    
    /**
     * Each source style gets its own FontStyleJpaExport; a null source set leaves exportFontStyles
     * null, an empty one gives an empty set.
     */
    private void setupFontStyles(Set<FontStyleJpa> fontStyles) {
        if (fontStyles != null) {
            exportFontStyles = new HashSet<>();
            for (FontStyleJpa fontStyleItem : fontStyles) {
                FontStyleJpaExport exportItem = new FontStyleJpaExport(fontStyleItem);
                exportFontStyles.add(exportItem);
            }
        }
    }
    
    public Set<FontStyleJpaExport> getExportFontStyles() {
        return exportFontStyles;
    }

    public void setExportFontStyles(Set<FontStyleJpaExport> exportFontStyles) {
        this.exportFontStyles = exportFontStyles;
    }

    /**
     * Methods to *hide* unused properties from the export
     */
    @JsonIgnore
    @Override
    public Integer getId() {
        return super.getId();
    }
    
    /**
     * Ignoring the setter too means an id present in imported JSON is not applied to the object.
     */
    @JsonIgnore
    @Override
    public void setId(Integer id) {
        super.setId(id);
    }
    
    @JsonIgnore
    @Override
    public Set<FontStyleJpa> getFontStyles() {
        return super.getFontStyles();
    }
    
    /**
     * The raw style set is ignored in both directions, so styles travel only through
     * exportFontStyles.
     */
    @JsonIgnore
    @Override
    public void setFontStyles(Set<FontStyleJpa> fontStyles) {
        super.setFontStyles(fontStyles);
    }
}
