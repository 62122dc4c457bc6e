/*
 * Writes the running build version into the export zip and returns that same version through
 * getValidOrchestraImportVersion.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.core.About;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

import javax.ejb.Stateless;

/**
 * Manager bean for export of the Orchestra build version
 */
@Stateless
public class OrchestraVersionExportManagerBean {

    /**
     * Zip entry name for the version string.
     */
    public static String FILENAME = "orchestraVersion";

    public void exportOrchestraVersion(ZipOutputStream zipOutStream) throws QException {
        String version = About.getBuildVersion();
        ExportUtil.addZipEntryObject(zipOutStream, FILENAME, version);
    }

    /**
     * Returns the running build's version, the same value that exportOrchestraVersion writes.
     */
    public String getValidOrchestraImportVersion() throws QException {
        return About.getBuildVersion();
    }
}
