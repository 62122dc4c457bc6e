/*
 * Upgrade step to version 3; it only adds "to 3" to RecordingInitManager.steps, so tests can check
 * that it runs after step 2.
 */
package com.raltarel.qp.init.upgradetest;

import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo3 extends ApplicationUpgrade {
    public void upgrade(ApplicationInitManager manager) {
        RecordingInitManager.steps.add("to 3");
    }
}
