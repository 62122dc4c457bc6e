package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 *
 * An interface for Common utils to be used in ApplicationDatabaseUpgrade.
 */
public interface CommonDatabaseUpgradeUtil {

    /**
     * Implemented per database. ApplicationDatabaseUpgrade picks one from the detected product.
     */
    public void createUniqueContraintMultiColumn(String table, List<String> columns) throws QException;

    public void createUniqueContraint(String table, String column) throws QException;
}
