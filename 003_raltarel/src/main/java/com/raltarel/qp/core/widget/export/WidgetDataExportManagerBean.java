/*
 * Writes each available widget's binary data into a widgets folder of the export zip, restores one
 * widget file at a time from a zip stream, and deletes every available widget. Export fetches the
 * widget list once, then reads each widget's bytes and resolved file name from WidgetManager. A
 * QException for one widget is logged and only that widget is skipped. An IOException while
 * writing the zip aborts the whole export as a QException with code E3401.
 */
package com.raltarel.qp.core.widget.export;

import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class WidgetDataExportManagerBean {
    private final Logger log = LoggerFactory.getLogger(WidgetDataExportManagerBean.class);

    @EJB
    private WebWidgetService webWidgetService;

    @EJB
    private WidgetManager widgetManager;

    public void exportWidgetData(ZipOutputStream zipOutStream) throws QException {

        try {
            List<WidgetAdapter> widgets = webWidgetService.getAvailableWidgets(null);
            for (WidgetAdapter widgetItem : widgets) {
                try {
                    byte[] widgetData = widgetManager.getWidgetData(widgetItem);
                    String widgetFilename = widgetManager.resolveWidgetFileName(widgetItem.getIdentifier());
                    addWidgetToZip(zipOutStream, widgetFilename, widgetData);
                } catch (QException qe) {
                    // skip current widget if failed, just log error
                    log.error("Error exporting widget : " + widgetItem.getIdentifier(), qe.toString());
                }
            }

        } catch (IOException e) {
            throw new QException(QExceptionCode.E3401, new String[] { e.getMessage() });
        }

    }

    private void addWidgetToZip(ZipOutputStream zipOutStream, String widgetFilename, byte[] widgetData) throws IOException {
        // The folder is joined with File.separator, so on Unix a widget file name x becomes the
        // entry path widgets/x.
        String path = "widgets" + File.separator + widgetFilename;
        FileUtil.createZipFile(zipOutStream, path, widgetData);
    }

    /**
     * Runs in a new transaction. A QException from any single delete stops the loop, so later
     * widgets in the list are not deleted.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteWidgets() throws QException {
        List<WidgetAdapter> widgets = webWidgetService.getAvailableWidgets(null);
        for (WidgetAdapter widgetItem : widgets) {
            webWidgetService.deleteWidget(widgetItem.getIdentifier());
        }
    }

    public void importWidgetData(String widgetName, ZipInputStream zis) throws QException {

        try {
            // Reads the bytes the stream yields for the entry it is positioned on; widgetName
            // becomes the name of the uploaded file.
            byte[] data = FileUtil.getBytesFromStream(zis);
            webWidgetService.uploadFile(widgetName, data);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E3401, new String[] { e.getMessage() });
        }

    }

}
