/*
 * Runs SurfaceEditor startup as an EJB singleton that the container creates only after
 * CMSApplicationInitManagerSingleton, as @DependsOn requires. init hands
 * DefaultApplication.SURFACE to the inherited initApplication and then runs
 * ExtendedButtonInitializer. That class creates the extended button template if it is missing and
 * attaches it to the surface types of several touch device types. The protected getters expose
 * injected beans to upgrade steps, as UpgradeTo2 does after casting its ApplicationInitManager.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Singleton bean handling the initialization during startup
 */
@Singleton
@Startup
@DependsOn("CMSApplicationInitManagerSingleton")
public class SurfaceEditorApplicationInitManagerSingleton extends ApplicationInitManager {

    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private SurfaceEditorDataMaker surfaceEditorDataMaker;

    @EJB
    private SurfaceApplicationManager surfaceApplicationManager;

    @EJB
    private VerticalMessageDao verticalMessageDao;

    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;

    @EJB
    private SurfaceTypeDao surfaceTypeDao;

    @PostConstruct
    public void init() {
        // The button initializer runs only after initApplication returns; a QException from either
        // is logged and not rethrown, so startup continues.
        try {
            super.initApplication(DefaultApplication.SURFACE);
            new ExtendedButtonInitializer(surfaceApplicationManager, surfaceTypeDao, verticalMessageDao).init();
        } catch (QException e) {
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    @Override
    public void createInitData(Application application) throws QException {
        // The SurfaceEditor data maker supplies the application's initial data.
        surfaceEditorDataMaker.makeInitData();
    }

    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }

    /**
     * Read by the SurfaceEditor UpgradeTo2 to load and save component templates.
     */
    protected SurfaceApplicationManager getSurfaceApplicationManager() {
        return surfaceApplicationManager;
    }

    protected VerticalMessageDao getVerticalMessageDao() {
        return verticalMessageDao;
    }

    protected SurfaceResolutionDao getSurfaceResolutionDao() {
        return surfaceResolutionDao;
    }

    protected SurfaceTypeDao getSurfaceTypeDao() {
        return surfaceTypeDao;
    }
}
