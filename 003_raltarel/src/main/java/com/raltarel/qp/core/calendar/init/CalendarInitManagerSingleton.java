/*
 * Startup singleton that, once the container builds it, registers three default applications
 * through the inherited initApplication. It hands CentralSystemManager to the base class via
 * getSystemManager, and createInitData adds nothing.
 */
package com.raltarel.qp.core.calendar.init;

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
public class CalendarInitManagerSingleton extends ApplicationInitManager {

    @EJB
    CentralSystemManager centralSystemManager;

    @PostConstruct
    public void init() throws QException {
        // The calls run in this order and init declares QException, so a failure stops the later
        // applications and propagates out of the @PostConstruct callback.
        super.initApplication(DefaultApplication.CALENDAR_ADMIN);
        super.initApplication(DefaultApplication.CALENDAR_CLIENT);
        super.initApplication(DefaultApplication.APPOINTMENT_TERMINAL);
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
