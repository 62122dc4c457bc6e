/*
 * Gets the surface manager from the init manager, loads the SYSTEM_INFORMATION template, appends
 * PARAMETER_NAME's name to its property names and saves it.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.core.domain.se.SurfaceComponentProperty;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.TemplateType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

/**
 * Upgrade step of SurfaceEditor adding the parameter name property to the system information template.
 */
public class UpgradeTo2 extends ApplicationUpgrade {

    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // The cast requires the SurfaceEditor init manager; any other ApplicationInitManager
        // throws ClassCastException here.
        SurfaceApplicationManager surfaceApplicationManager = ((SurfaceEditorApplicationInitManagerSingleton) initManager).getSurfaceApplicationManager();

        // The template must already exist; a null result fails on the next line.
        SurfaceComponentTemplate systemInformationTemplate = surfaceApplicationManager.findByType(TemplateType.SYSTEM_INFORMATION);
        systemInformationTemplate.getSurfaceComponentProperties().add(SurfaceComponentProperty.PARAMETER_NAME.getName());
        surfaceApplicationManager.save(systemInformationTemplate);
    }

}
