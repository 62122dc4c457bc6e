/*
 * Local EJB contract for journey data creation that adds a weekend-days setting step to the
 * inherited data maker.
 */
package com.raltarel.qp.surfaceexplorer.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.domain.DataMaker;

import javax.ejb.Local;

@Local
public interface CustomerJourneyDataMaker extends DataMaker {

    void createWeekendSetting() throws QException;

}
