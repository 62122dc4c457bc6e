/*
 * Serves surface applications to a device by forwarding lookups by name, numeric id or unit id to
 * a SurfaceApplicationService, and reports its resource name as "SURFACE". Each lookup is a single
 * call with no checks of its own.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.SurfaceApplicationDeviceResource;
import com.raltarel.qp.api.connectors.dto.SurfaceApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.surface.service.SurfaceApplicationService;

public class SurfaceApplicationDeviceResourceBean extends AbstractDeviceResource
        implements SurfaceApplicationDeviceResource {

    /**
     * Package-private and not annotated, so it stays null until setSurfaceApplicationService runs;
     * until then every lookup throws a NullPointerException.
     */
    SurfaceApplicationService surfaceApplicationService;

    @Override
    public String getResourceName() {
        return "SURFACE";
    }

    public SurfaceApplication getSurfaceApplication(String name) throws QException {
        return surfaceApplicationService.getSurfaceApplication(name);
    }

    public SurfaceApplication getSurfaceApplication(Integer id) throws QException {
        return surfaceApplicationService.getSurfaceApplication(id);
    }

    public SurfaceApplication getUnitSurfaceApplication(String unitId) throws QException {
        return surfaceApplicationService.getUnitSurfaceApplication(unitId);
    }

    public void setSurfaceApplicationService(SurfaceApplicationService surfaceApplicationService) {
        this.surfaceApplicationService = surfaceApplicationService;
    }
}
