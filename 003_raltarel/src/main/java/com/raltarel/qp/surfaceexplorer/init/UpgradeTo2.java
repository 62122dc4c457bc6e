/*
 * Upgrade step that adds the weekend-days setting by reaching the journey data maker through the
 * init manager.
 */
package com.raltarel.qp.surfaceexplorer.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo2 extends ApplicationUpgrade {

    /**
     * Creates the weekend days system setting.
     */
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // The cast throws ClassCastException unless the manager passed in is the journey init
        // singleton.
        CustomerJourneyDataMaker dataMaker = ((CustomerJourneyApplicationInitManagerSingleton) initManager)
                .getCustomerJourneyDataMaker();
        dataMaker.createWeekendSetting();
    }
}
