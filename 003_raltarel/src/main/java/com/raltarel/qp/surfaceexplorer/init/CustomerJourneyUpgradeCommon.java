/*
 * Local EJB contract that exposes weekend-days setting creation for upgrade steps.
 */
package com.raltarel.qp.surfaceexplorer.init;

import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface CustomerJourneyUpgradeCommon {

    void createWeekendSetting() throws QException; 
    
}
