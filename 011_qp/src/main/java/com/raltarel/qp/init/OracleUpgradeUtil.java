/*
 * Builds and runs Oracle unique-constraint statements of the form ALTER TABLE ... ADD CONSTRAINT
 * name UNIQUE (columns) through UpgradeDbUtil.executePlainQuery; the single-column method wraps
 * its column in a list and delegates.
 */
package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains (Oracle) specific utils for upgrades
 */
public class OracleUpgradeUtil implements CommonDatabaseUpgradeUtil {
    
    public static final int MAX_CONTRAINT_NAME_SIZE = 30;
    
    @Override
    public void createUniqueContraintMultiColumn(String table, List<String> columns) throws QException {
        String columnData = StringUtils.join(columns, ", ");
        String constraintName = StringUtils.join(columns, "_") + "_unique";
        constraintName = getAllowedContraintName(constraintName);
        String sql = "ALTER TABLE " + table + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + columnData + ")";
        UpgradeDbUtil.executePlainQuery(sql);
    }

    @Override
    public void createUniqueContraint(String table, String column) throws QException {
        List<String> columns = new ArrayList<String>();
        columns.add(column);
        createUniqueContraintMultiColumn(table, columns);
    }
    
    /**
     * Names of up to 30 characters pass unchanged; ticket_id_unique, at 16, is an example. Longer
     * names keep only their first 30 characters, so two column lists that share a long prefix can
     * produce the same name.
     */
    private String getAllowedContraintName(String contraintName) {
        if(contraintName.length() > MAX_CONTRAINT_NAME_SIZE) {
           return contraintName.substring(0, MAX_CONTRAINT_NAME_SIZE);
        } else {
            return contraintName;
        }
    }
}
