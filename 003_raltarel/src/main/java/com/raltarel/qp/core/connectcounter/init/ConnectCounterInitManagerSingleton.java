/*
 * Startup singleton that, after injection, registers the connect counter and concierge default
 * applications through the inherited initApplication. It gives the base class CentralSystemManager
 * via getSystemManager, and createInitData adds no defaults.
 */
package com.raltarel.qp.core.connectcounter.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
public class ConnectCounterInitManagerSingleton extends ApplicationInitManager {

    @EJB
    CentralSystemManager centralSystemManager;

    @PostConstruct
    public void init() {
        // Unlike the calendar variant, QException is caught and logged here, so startup continues;
        // if the first call fails, the second application is never initialised.
        try {
            super.initApplication(DefaultApplication.CONNECT_COUNTER);
            super.initApplication(DefaultApplication.CONNECT_CONCIERGE);
        } catch (QException ex) {
            this.log.error("Init failed", QException.getQPStackTrace(ex));
        }
    }

    @Override
    public void createInitData(Application app) throws QException {
        // Override in sub class if any defaults need to be added.
    }

    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }
}
