/*
 * Exports, for each available widget, its identifier and its widget services as one list entry in
 * the zip. On import it saves each stored identifier and category pair back as a service mapping.
 * Any exception during import is reported through the logger instead of being thrown.
 */
package com.raltarel.qp.core.widget.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.export.domain.WidgetExport;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class WidgetMappingExportManagerBean {

    private static final String FILE_NAME = "widgetMappings";
    private static final String LOG_IDENTIFIER = "Widget Mappings";

    @EJB
    private WebWidgetService webWidgetService;

    public void exportWidgetMapping(ZipOutputStream zipOutStream) throws QException {

        List<WidgetAdapter> widgets = webWidgetService.getAvailableWidgets(null);
        List<WidgetExport> exportList = new ArrayList<>();
        for (WidgetAdapter widgetItem : widgets) {
            WidgetExport exportItem = new WidgetExport(widgetItem.getIdentifier(), widgetItem.getWidgetServices());
            exportList.add(exportItem);
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);

    }

    public void importWidgetMapping(String tmpName, ExportImportLogger logger) throws QException {
        try {
            // A null result skips both saving and logging; an entry that cannot be read as a
            // WidgetExport array ends up in the catch below.
            WidgetExport[] exportList = ExportUtil.getImportFromZipFile(tmpName, FILE_NAME, WidgetExport[].class);
            if (exportList != null) {
                // Counted per saved item, and success is only logged after the loop. For example,
                // with three items where the third save throws, two mappings are saved but only a
                // failure is logged.
                int count = 0;
                for (WidgetExport exportItem : exportList) {
                    webWidgetService.saveWidgetServiceMapping(exportItem.getIdentifier(), exportItem.getCategories());
                    count++;
                }
                logger.logSuccess(LOG_IDENTIFIER, count);

            }
        } catch (Exception e) {
            logger.logFailure(LOG_IDENTIFIER, e);

        }
    }
}
