package com.raltarel.qp.core.notificationservice.init;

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
public class NotificationServiceInitManagerSingleton extends ApplicationInitManager {

    @EJB
    CentralSystemManager centralSystemManager;

    @PostConstruct
    public void init() throws QException{
            super.initApplication(DefaultApplication.NOTIFICATION_SERVICE);
    }

    /**
     * Creates default initial data for the given application
     * @param application the application to create data for
     * @throws com.raltarel.qp.exception.QException
     */
    @Override
    public void createInitData(Application application) throws QException {
        // This application does not have any specific initdata to create.

    }


    /**
     * Hands the central system manager to the base class for its initialization work.
     */
    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }
}
