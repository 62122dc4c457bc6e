package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains (SQL Server) specific utils for upgrades
 */
public class SqlServerUpgradeUtil implements CommonDatabaseUpgradeUtil {

    private static final Logger log = LoggerFactory.getLogger(SqlServerUpgradeUtil.class);

    /**
     * Gets a list of foreign key constraint names between two tables.
     *
     * @param referencedTable Table with keys
     * @param referencingTable Table with key references
     * @return list of FK constraint names
     * @throws QException if error occurred
     */
    public List<String> getFKConstraintNames(String referencedTable, String referencingTable) throws QException {
        // The leading spaces keep tokens apart, since the pieces are appended with no separator.
        StringBuffer sql = new StringBuffer();
        sql.append("select name from sys.objects where object_id in (");
        sql.append("    select fk.constraint_object_id from sys.foreign_key_columns as fk");
        sql.append("    where fk.referenced_object_id = (");
        sql.append("        select object_id from sys.tables where name = ?");
        sql.append("    )");
        sql.append(")");
        // The first part gives the FKs pointing at referencedTable, and the second the FKs owned
        // by referencingTable. Their intersection is the FKs from referencingTable to
        // referencedTable. An unknown table name gives an empty list.
        sql.append(" intersect ");
        sql.append("select name from sys.objects where object_id in (");
        sql.append("    select fk.constraint_object_id from sys.foreign_key_columns as fk");
        sql.append("    where fk.parent_object_id = (");
        sql.append("        select object_id from sys.tables where name = ?");
        sql.append("    )");
        sql.append(")");
        // The order must match the two placeholders, with the referenced table first.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(referencedTable);
        parameters.add(referencingTable);
        return UpgradeDbUtil.executeResultQuery(sql.toString(), parameters);
    }

    /**
     * Removes the specified table constraint.
     *
     * @param tableName Table with the constraint
     * @param constraintName name of the constraint to remove
     * @throws QException if error occurred
     */
    public void removeTableConstraintByName(String tableName, String constraintName) throws QException {
        // Pairs with getPKContraintName or getFKConstraintNames, because constraints created here
        // carry server-generated names.
        String sql = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName;
        UpgradeDbUtil.executePlainQuery(sql);
    }

    /**
     * Returns the name of the primary key constraint on the specified table. If
     * no PK can be found or multiple are found, null is returned.
     *
     * @param table Table name
     * @return name of primary key constraint
     * @throws QException if error occurred
     */
    public String getPKContraintName(String table) throws QException {
        String sql = "SELECT name FROM sys.key_constraints WHERE parent_object_id = object_id(?) AND type = 'PK'";
        List<Object> param = new ArrayList<Object>();
        param.add(table);
        List<String> result = UpgradeDbUtil.executeResultQuery(sql, param);
        // Zero rows and several rows both give null, so callers must check the result before
        // dropping.
        if (result.size() == 1) {
            return result.get(0);
        } else {
            log.error("Unexpected result from query. Expected result of 1 (" + result.size() + " received).");
            return null;
        }
    }

    /**
     * Creates a (new) foreign key constraint between two table columns.
     *
     * @throws QException if error occurred
     */
    public void createFKContraint(String table, String column, String referencedTable, String referencedColumn) throws QException {
        // No constraint name is given, so SQL Server generates one. To remove it later, look it up
        // with getFKConstraintNames.
        String sql = "ALTER TABLE " + table + " ADD FOREIGN KEY (" + column + ") REFERENCES " + referencedTable + "(" + referencedColumn + ")";
        UpgradeDbUtil.executePlainQuery(sql);
    }

    @Override
    public void createUniqueContraintMultiColumn(String table, List<String> columns) throws QException {
        String columnData = StringUtils.join(columns, ", ");
        // The constraint is unnamed, unlike in the Oracle and H2 versions, so no name length limit
        // applies.
        String sql = "ALTER TABLE " + table + " ADD UNIQUE (" + columnData + ")";
        UpgradeDbUtil.executePlainQuery(sql);
    }

    @Override
    public void createUniqueContraint(String table, String column) throws QException {
        List<String> columns = new ArrayList<String>();
        columns.add(column);
        createUniqueContraintMultiColumn(table, columns);
    }
}
