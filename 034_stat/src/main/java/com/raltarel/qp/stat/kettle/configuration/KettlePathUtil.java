/*
 * Builds the stat job folder from the QP_HOME system property and appends a file separator to
 * paths that lack one.
 */
package com.raltarel.qp.stat.kettle.configuration;

import java.io.File;

public class KettlePathUtil {

    public String getKettleJobFolderPath() {
        String qpHome = System.getProperty("QP_HOME");
        // QP_HOME is joined directly, so it must end with a separator: /opt/qp/ gives
        // /opt/qp/conf/stat-jobs/. An unset property gives an empty string.
        return qpHome == null ? "" : qpHome + "conf" + File.separator + "stat-jobs" + File.separator;
    }

    public String endWithSeparator(String pathToAppendTo) {
        String retPath = pathToAppendTo;
        // On Unix, conf becomes conf/ and conf/ is returned unchanged.
        if (!retPath.endsWith(File.separator)) {
            retPath += File.separator;
        }
        return retPath;
    }
}
