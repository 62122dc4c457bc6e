package com.raltarel.qp.cms.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Delegates to the font and content resource beans. Only fonts are actually exported and imported.
 */
@Stateless
public class CmsExportManagerBean implements CmsExportManager {

    @EJB
    private FontExportManagerBean fontManagerBean;
    @EJB
    private ContentResourceExportManagerBean contentResourceManagerBean;

    @Override
    public void deleteOldData(ExportImportLogger importLogger) throws QException {
        // Delete fonts first to remove dependencies to content resources
        fontManagerBean.deleteOldData(importLogger);
        // Each bean deletes in its own new transaction and logs its own failure. This call still
        // runs even if the font delete failed.
        contentResourceManagerBean.deleteOldData(importLogger);
    }

    @Override
    public void exportData(ZipOutputStream zipOutStream) throws QException, IOException {
        fontManagerBean.exportFonts(zipOutStream);
        // Export of content resource data is not implemented
        // Export of content resource files is not implemented
    }

    @Override
    public void importData(String importDir, ExportImportLogger importLogger) {
        // Content resource dependency is resolved by filename
        // Content resource meta data import is not implemented
        // Content resource file import is not implemented
        fontManagerBean.importFonts(importDir, importLogger);
    }
}
