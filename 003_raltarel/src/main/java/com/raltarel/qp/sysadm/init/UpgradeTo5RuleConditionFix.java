/*
 * Turns rule_conditions.condition_values into a large text column. On SQL Server it becomes
 * NVARCHAR(MAX) and on H2 a CLOB, each through a single ALTER, while Oracle gets a CLOB through a
 * column swap.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationDatabaseUpgrade;
import com.raltarel.qp.init.UpgradeDbUtil;

import java.util.ArrayList;
import java.util.List;

public class UpgradeTo5RuleConditionFix extends ApplicationDatabaseUpgrade {

    private final String UPGRADE_H2 = "ALTER TABLE rule_conditions ALTER COLUMN condition_values CLOB";

    private final String UPGRADE_MSSQL = "ALTER TABLE rule_conditions ALTER COLUMN condition_values NVARCHAR(MAX)";

    @Override
    protected void upgradeSqlServer() throws QException {
        UpgradeDbUtil.executePlainQuery(UPGRADE_MSSQL);
    }

    @Override
    protected void upgradeOracle() throws QException {
        alterColumnToLobOracle();
    }

    private void alterColumnToLobOracle() throws QException {
        // Oracle does not convert an existing character column to CLOB in place, so a new CLOB
        // column is added and filled, the old one is dropped and the new one renamed. The column
        // then sits last in the table.
        List<String> queries = new ArrayList<>();
        queries.add("ALTER TABLE rule_conditions ADD condition_values_2 CLOB");
        queries.add("UPDATE rule_conditions SET condition_values_2 = condition_values");
        queries.add("ALTER TABLE rule_conditions DROP COLUMN condition_values");
        queries.add("ALTER TABLE rule_conditions RENAME COLUMN condition_values_2 TO condition_values");
        UpgradeDbUtil.executeQueriesAsTransaction(queries);
    }

    @Override
    protected void upgradeH2() throws QException {
        UpgradeDbUtil.executePlainQuery(UPGRADE_H2);
    }

}
