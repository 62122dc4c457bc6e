/*
 * H2 version of the unique-constraint helpers: each request becomes one ALTER TABLE statement run
 * through UpgradeDbUtil.executePlainQuery, and the single-column case delegates to the
 * multi-column one.
 */
package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class H2UpgradeUtil implements CommonDatabaseUpgradeUtil {

    private static final int MAX_CONTRAINT_NAME_SIZE = 30;

    @Override
    public void createUniqueContraintMultiColumn(String table, List<String> columns) throws QException {
        String columnData = StringUtils.join(columns, ", ");
        // The name is the joined column names plus _unique, cut to 30 characters. For example,
        // branch_id, queue_name and service_id give a 38-character name that becomes
        // branch_id_queue_name_service_i.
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

    private String getAllowedContraintName(String contraintName) {
        if (contraintName.length() > MAX_CONTRAINT_NAME_SIZE) {
            return contraintName.substring(0, MAX_CONTRAINT_NAME_SIZE);
        } else {
            return contraintName;
        }
    }
}
