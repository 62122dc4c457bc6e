/*
 * Declares the import operations that ExportImportHelperHelper drives in a fixed order: stage the
 * upload with writeStreamToFile, check it with validateOrchestraVersion, clear old content with
 * removeFiles, then unpack with importZipEntries. It also offers stream, temp-path and
 * file-separator utilities.
 */
package com.raltarel.qp.exportimport;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public interface ExportImportHelper {

    /**
     * The Boolean flag skips widgets and agent-profile media when true. Passing null would fail on
     * unboxing in the implementation.
     */
    void importZipEntries(ZipInputStream zipInputStream, String importDir, ExportManager exportManager, Boolean skipImportWidgetsAndUnitTemplatesFiles) throws IOException, QException;

    /**
     * Content resources are removed regardless of the flag. Only widget and unit-template deletion
     * is optional.
     */
    void removeFiles(ExportImportLogger importLogger, ExportManager exportManager, Boolean skipDeletewidgetsAndUnitTemplatesFiles) throws QException;

    public File writeStreamToFile(InputStream requestStream, File tempFile) throws IOException;

    public InputStream getInputStreamFromFile(File tempFile) throws FileNotFoundException;

    public String getTempPath();

    public String getFileSeparator();

    /**
     * Returns false when no version entry is found, so a missing entry rejects the import.
     */
    public boolean validateOrchestraVersion(File tempFile, ExportManager exportManager) throws IOException, QException;

    public InputStream getInputStreamFromUrl(String stringUrl) throws IOException;
}
