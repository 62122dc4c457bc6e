package com.raltarel.qp.core.widget.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Moves the widget whitelist, widget mappings and widget files in and out of an export zip.
 * importData does not import widget files; they arrive one zip entry at a time through
 * importWidget.
 */
public interface WidgetExportManager {
    /**
     * Exports qp data to zip file
     * 
     * @param zipOutStream
     * @throws QException
     */
    public void exportData(ZipOutputStream zipOutStream) throws QException;

    /**
     * Imports data from zip file to qp.
     * 
     * @param zipFileLocation
     * @param importLogger
     * @throws QException
     */
    public void importData(String zipFileLocation, ExportImportLogger importLogger) throws QException;

    /**
     * Imports widget files
     * @param zipEntryName
     * @param zis
     * @throws QException
     */
    public void importWidget(String zipEntryName, ZipInputStream zis) throws QException;

    /**
     * Deletes widget files
     * @throws QException
     */
    public void deleteWidgets() throws QException;

}
