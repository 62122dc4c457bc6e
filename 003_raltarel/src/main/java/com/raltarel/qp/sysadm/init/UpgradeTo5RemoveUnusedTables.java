/*
 * Drops the translations, persisted_event and legacy_mcm_property tables by handing the three
 * statements, in that order, to a single UpgradeDbUtil transaction call. No check for whether the
 * tables exist is made first.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.UpgradeDbUtil;

import java.util.ArrayList;
import java.util.List;

public class UpgradeTo5RemoveUnusedTables {

    public void removeTables(ApplicationInitManager initManager) throws QException {
        List<String> dropTableJpql = new ArrayList<>();
        dropTableJpql.add("DROP TABLE translations");
        dropTableJpql.add("DROP TABLE persisted_event");
        dropTableJpql.add("DROP TABLE legacy_mcm_property");
        UpgradeDbUtil.executeQueriesAsTransaction(dropTableJpql);
    }

}
