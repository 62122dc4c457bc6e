/*
 * Runs four upgrade steps in fixed order: system parameter creation, removal of three old tables,
 * a rule-condition column change, then surface-type schema changes.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo5 extends ApplicationUpgrade {

    public void upgrade(ApplicationInitManager initManager) throws QException {
        // A QException from any step propagates at once, so later steps are skipped.
        new UpgradeTo5CreateSystemParameters().createSystemParameters(initManager);
        new UpgradeTo5RemoveUnusedTables().removeTables(initManager);
        new UpgradeTo5RuleConditionFix().upgrade(initManager);
        new UpgradeTo5AdjustDatabaseToJpa().upgrade(initManager);
    }

}
