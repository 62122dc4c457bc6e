/*
 * Moves the widget URL whitelist between the running system and an export zip. Export writes the
 * URL of each whitelist entry as one zip entry. Import reads that entry back from an extracted
 * location and replaces the whitelist in its own transaction, logging any failure instead of
 * throwing.
 */
package com.raltarel.qp.core.widget.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.WhiteListAdapter;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class WhiteListExportManagerBean {

    /**
     * Entry name shared by export and import; an import only finds what export wrote under this
     * same name.
     */
    private static final String FILE_NAME = "widgetWhiteList";

    private static final String LOG_IDENTIFIER = "Widget Whitelist";

    @EJB
    private WebWidgetService webWidgetService;

    public void exportWhiteList(ZipOutputStream zipOutStream) throws QException {

        List<WhiteListAdapter> whiteList = webWidgetService.getWhiteList();
        List<String> exportList = new ArrayList<>();
        for (WhiteListAdapter whiteListItem : whiteList) {
            exportList.add(whiteListItem.getUrl());
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);

    }

    /**
     * Runs in a new transaction, so the replaced whitelist commits or rolls back apart from the
     * caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importWhiteList(String importDir, ExportImportLogger importLogger) {
        try {
            String[] whiteList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, String[].class);
            // When no array comes back, the whitelist is left as it is and neither success nor
            // failure is logged.
            if (whiteList != null) {
                int count = whiteList.length;
                webWidgetService.setWhiteList(Arrays.asList(whiteList));
                importLogger.logSuccess(LOG_IDENTIFIER, count);

            }

        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);

        }
    }
}
