/*
 * Front end for the widget export and import steps, all sharing one zip. Export writes the
 * whitelist, then the widget-to-service mappings, then the widget binaries to the same stream, so
 * a QException from an earlier step stops the later ones. Import of whitelist and mappings reads
 * from an extracted zip location, while widget binaries arrive one entry at a time through
 * importWidget.
 */
package com.raltarel.qp.core.widget.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class WidgetExportManagerBean implements WidgetExportManager {

    @EJB
    private WhiteListExportManagerBean whiteListExportManagerBean;

    @EJB
    private WidgetMappingExportManagerBean widgetMappingExportManagerBean;

    @EJB
    private WidgetDataExportManagerBean widgetDataExportManagerBean;

    @Override
    public void exportData(ZipOutputStream zipOutStream) throws QException {

        // export whitelist
        whiteListExportManagerBean.exportWhiteList(zipOutStream);

        // export widget mapping
        widgetMappingExportManagerBean.exportWidgetMapping(zipOutStream);

        // export widget data
        widgetDataExportManagerBean.exportWidgetData(zipOutStream);
    }

    /**
     * Both steps report their own failures to importLogger instead of throwing, so a failed
     * whitelist import still lets the mapping import run.
     */
    @Override
    public void importData(String zipFileLocation, ExportImportLogger importLogger) throws QException {
        // import whitelist
        whiteListExportManagerBean.importWhiteList(zipFileLocation, importLogger);

        // import widget mapping
        widgetMappingExportManagerBean.importWidgetMapping(zipFileLocation, importLogger);

    }

    @Override
    public void importWidget(String zipEntryName, ZipInputStream zis) throws QException {
        // import widgets
        widgetDataExportManagerBean.importWidgetData(zipEntryName, zis);

    }

    @Override
    public void deleteWidgets() throws QException {
        widgetDataExportManagerBean.deleteWidgets();
    }

}
