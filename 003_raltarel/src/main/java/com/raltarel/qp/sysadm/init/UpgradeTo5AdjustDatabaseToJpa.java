/*
 * Reshapes the surface_type table and adds unique constraints, with separate steps for SQL Server,
 * Oracle and H2. On SQL Server the id column is rebuilt as a NOT NULL bigint primary key: the
 * foreign keys pointing at it are dropped, then the primary key, then the column is recreated and
 * the two foreign keys are restored before the unique constraints are added. Oracle only receives
 * the unique constraints, while H2 alters id in place and then adds them.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationDatabaseUpgrade;
import com.raltarel.qp.init.SqlServerUpgradeUtil;
import com.raltarel.qp.init.UpgradeDbUtil;

import java.util.ArrayList;
import java.util.List;

public class UpgradeTo5AdjustDatabaseToJpa extends ApplicationDatabaseUpgrade {

    /**
     * Null until upgradeSqlServer assigns it; the helper methods that read it are only reached
     * from that method.
     */
    SqlServerUpgradeUtil sqlUpgradeUtil = null;

    @Override
    protected void upgradeSqlServer() throws QException {
        sqlUpgradeUtil = new SqlServerUpgradeUtil();
        // Remove all FK constraints on surface_type.id.
        removeFKContraints();
        // Remove PK constraint, recreate id colum, add PK constraint,
        removePKContraint();
        // The id column cannot be dropped while constraints still reference it, so this must
        // follow both removals.
        recreateColumn();
        addPKContraint();
        createUniqueContraints();
    }

    private void addPKContraint() throws QException {
        // Add FK constraints again
        sqlUpgradeUtil.createFKContraint("surface", "surface_type_id", "surface_type", "id");
        sqlUpgradeUtil.createFKContraint("surface_templ_allow_rel", "surface_id", "surface_type", "id");
    }

    private void createUniqueContraints() throws QException {
        // Add Unique constraint
        databaseUpgradeUtil.createUniqueContraint("surface_component_template", "type");
        databaseUpgradeUtil.createUniqueContraint("vertical_message", "name");
    }

    private void recreateColumn() throws QException {
        List<String> sql = new ArrayList<String>();
        sql.add("ALTER TABLE surface_type ADD new_id bigint");
        sql.add("UPDATE surface_type SET new_id = id");
        sql.add("ALTER TABLE surface_type DROP COLUMN id");
        sql.add("ALTER TABLE surface_type ADD id bigint");
        sql.add("UPDATE surface_type SET id = new_id");
        // All values for id should now be set, id column can now be changed to NOT NULL
        sql.add("ALTER TABLE surface_type ALTER COLUMN id bigint NOT NULL");
        sql.add("ALTER TABLE surface_type DROP COLUMN new_id");
        // The primary key is added only after NOT NULL is set, since SQL Server key columns must
        // be non-nullable; the rebuilt id ends up as the table's last column.
        sql.add("ALTER TABLE surface_type ADD PRIMARY KEY(id)");
        UpgradeDbUtil.executeQueriesAsTransaction(sql);
    }

    private void removePKContraint() throws QException {
        // A null name means no primary key was found, and the drop is skipped.
        String pkContraintName = sqlUpgradeUtil.getPKContraintName("surface_type");
        if (pkContraintName != null) {
            sqlUpgradeUtil.removeTableConstraintByName("surface_type", pkContraintName);
        }
    }

    private void removeFKContraints() throws QException {
        // Both name lists are read before any constraint is dropped.
        List<String> SurfaceContraintNames = sqlUpgradeUtil.getFKConstraintNames("surface_type", "surface");
        List<String> SurfaceTempAllowNames = sqlUpgradeUtil.getFKConstraintNames("surface_type", "surface_templ_allow_rel");
        for (String nameItem : SurfaceContraintNames) {
            sqlUpgradeUtil.removeTableConstraintByName("surface", nameItem);
        }
        for (String nameItem : SurfaceTempAllowNames) {
            sqlUpgradeUtil.removeTableConstraintByName("surface_templ_allow_rel", nameItem);
        }
    }

    @Override
    protected void upgradeOracle() throws QException {
        createUniqueContraints();
    }

    @Override
    protected void upgradeH2() throws QException {
        String sql = "ALTER TABLE surface_type ALTER COLUMN id BIGINT(19) NOT NULL";
        UpgradeDbUtil.executePlainQuery(sql);
        createUniqueContraints();
    }


}
