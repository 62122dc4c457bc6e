/*
 * Holds the detected central database vendor once per JVM as a lazily created singleton. Every
 * read and write locks the same static mutex. initialize runs detection only on the first call,
 * and later calls do nothing even with a different DataSource. Until then getDatabaseVendor
 * returns null and isInitialized returns false.
 */
package com.raltarel.qp.core.util;

import javax.sql.DataSource;

public final class DatabaseInformation {

    private boolean informationCollected = false;
    private DatabaseMetaUtil.Database databaseVendor = null;
    private static DatabaseInformation instance;
    private static Object mutex = new Object();


    private DatabaseInformation() {}

    public static DatabaseInformation getInstance() {
        synchronized (mutex) {
            if (instance == null) {
                instance = new DatabaseInformation();
            }
            return instance;
        }
    }

    public DatabaseMetaUtil.Database getDatabaseVendor() {
        synchronized (mutex) {
            return databaseVendor;
        }
    }

    public boolean isInitialized() {
        synchronized (mutex) {
            return informationCollected;
        }
    }

    /**
     * A detection that fails with SQLException comes back as UNKNOWN and still marks the
     * information collected, so it is never retried.
     */
    public void initialize(DataSource dataSource) {
        synchronized (mutex) {
            if (informationCollected != true) {
                DatabaseMetaUtil metaUtil = new DatabaseMetaUtil();
                databaseVendor = metaUtil.getCentralDatabase(dataSource);
                informationCollected = true;
            }
        }
    }
}
