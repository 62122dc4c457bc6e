/*
 * Exports all fonts with their styles as a single zip entry and re-creates them on import. Each
 * style is linked to a content resource looked up by file name, so those resources must already
 * exist. If a lookup throws, the style is still created without a resource and the failure is only
 * logged. Import and delete each run in a new transaction and log failures instead of throwing.
 * Export lets QException and IOException reach the caller.
 */
package com.raltarel.qp.cms.export;

import com.raltarel.qp.cms.export.domain.FontJpaExport;
import com.raltarel.qp.cms.export.domain.FontStyleJpaExport;
import com.raltarel.qp.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.core.domain.cms.ContentResourceJpa;
import com.raltarel.qp.core.domain.cms.FontDao;
import com.raltarel.qp.core.domain.cms.FontJpa;
import com.raltarel.qp.core.domain.cms.FontStyleJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class FontExportManagerBean {

    /**
     * Label passed to the import logger for every success and failure in this bean.
     */
    private static final String LOG_IDENTIFIER = "Fonts";
    /**
     * Zip entry name used by both export and import, so the two must match.
     */
    private static final String FILE_NAME = "fonts";

    @EJB
    private FontDao fontDao;

    @EJB
    private ContentResourceDao contentResourceDao;

    public void exportFonts(ZipOutputStream zipOutStream) throws QException, IOException {

        List<FontJpa> fonts = fontDao.getAll();
        List<FontJpaExport> exportList = new ArrayList<>();
        for (FontJpa fontItem : fonts) {
            FontJpaExport exportItem = new FontJpaExport(fontItem);
            exportList.add(exportItem);
        }
        // With no fonts, an empty list is still passed to the zip writer.
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);

    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importFonts(String importDir, ExportImportLogger importLogger) {
        try {
            // If the result is null, no font is created and no success is logged.
            FontJpaExport[] exportList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, FontJpaExport[].class);
            if (exportList != null) {
                int count = 0;
                // An exception on any font skips the remaining fonts and the success count, and is
                // logged as a failure instead.
                for (FontJpaExport exportItem : exportList) {
                    FontJpa font = makeFontJpa(exportItem, importLogger);
                    fontDao.create(font);
                    count++;
                }
                // Example: if all three exported fonts are created, the logged count is 3.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            fontDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }

    }

    /**
     * Sets only the family, format, modify time and styles. No id is copied from the export item.
     */
    protected FontJpa makeFontJpa(FontJpaExport export, ExportImportLogger importLogger) {
        FontJpa font = new FontJpa();
        font.setFontFamily(export.getFontFamily());
        font.setFormat(export.getFormat());
        font.setModifyTime(export.getModifyTime());
        setupFontStyles(export, font, importLogger);

        return font;
    }

    private void setupFontStyles(FontJpaExport export, FontJpa font, ExportImportLogger importLogger) {
        Set<FontStyleJpa> fontStyles = new HashSet<>();

        // A missing style list gives the font an empty set rather than null.
        if (export.getExportFontStyles() != null) {
            for (FontStyleJpaExport exportItem : export.getExportFontStyles()) {
                FontStyleJpa fontStyleItem = makeFontStyleJpa(exportItem, importLogger);
                fontStyles.add(fontStyleItem);
            }
        }
        font.setFontStyles(fontStyles);
    }

    protected FontStyleJpa makeFontStyleJpa(FontStyleJpaExport export, ExportImportLogger importLogger) {
        FontStyleJpa fontStyle = new FontStyleJpa();
        fontStyle.setUrl(export.getUrl());
        fontStyle.setStyle(export.getStyle());
        fontStyle.setWeight(export.getWeight());

        // A failed lookup is logged and the style is returned without a content resource, so the
        // import continues.
        try {
            ContentResourceJpa contentResource = contentResourceDao
                .getByFileName(export.getContentResourceFilename());
            fontStyle.setContentResource(contentResource);
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }

        return fontStyle;
    }

    /**
     * Setter injection of the DAO held in the field. It also allows the DAO to be set by hand
     * outside the container.
     */
    @EJB
    public void setFontDao(FontDao fontDao) {
        this.fontDao = fontDao;
    }

    @EJB
    public void setContentResourceDao(ContentResourceDao contentResourceDao) {
        this.contentResourceDao = contentResourceDao;
    }

}
