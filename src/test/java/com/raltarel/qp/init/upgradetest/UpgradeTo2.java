/*
 * Upgrade step to version 2; it only adds "to 2" to RecordingInitManager.steps, so tests can check
 * the order in which steps ran.
 */
package com.raltarel.qp.init.upgradetest;

import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo2 extends ApplicationUpgrade {
    public void upgrade(ApplicationInitManager manager) {
        RecordingInitManager.steps.add("to 2");
    }
}
