/*
 * Runs CMS startup as an EJB singleton that the container creates when the application starts.
 * init hands DefaultApplication.CMS to the inherited initApplication, then seeds media agent
 * parameters through MediaInitDataMaker using the injected CentralSystemManager, which
 * getSystemManager also returns to the base class.
 */
package com.raltarel.qp.cms.init;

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

/**
 * Singleton bean handling the initialization during startup
 */
@Singleton
@Startup
public class CMSApplicationInitManagerSingleton extends ApplicationInitManager {

    @EJB
    private CMSDataMaker cmsDataMaker;

    @EJB
    private CentralSystemManager centralSystemManager;

    private MediaInitDataMaker mediaInitDataMaker;

    @PostConstruct
    public void init() {
        // A QException from either step is logged and not rethrown, so startup continues; if
        // initApplication throws, the media parameters are not seeded on that run.
        try {
            super.initApplication(DefaultApplication.CMS);

            // The helper is not injected, so it is built on first use and reused after that.
            if (mediaInitDataMaker == null) {
                mediaInitDataMaker = new MediaInitDataMaker();
            }
            mediaInitDataMaker.createInitData(centralSystemManager);

        } catch (QException e) {
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    @Override
    public void createInitData(Application application) throws QException {
        // Delegates to the injected CMSDataMaker; CMSDataMakerBean's makeInitData has an empty
        // body.
        cmsDataMaker.makeInitData();
    }

    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }

}
