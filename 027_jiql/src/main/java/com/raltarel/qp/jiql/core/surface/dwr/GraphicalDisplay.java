/*
 * Serves a graphical display unit: on top of the unit resolution, logging and widget loading
 * inherited from SurfaceDisplay, it fetches the current playlist and reports a refresh interval.
 * Its collaborators arrive through the autowired setters when the constructor asks Spring to
 * process injection. The three protected hooks then hand them to the base class.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

import com.raltarel.qp.api.connectors.device.CustomerJourneyDeviceResource;
import com.raltarel.qp.api.connectors.device.DigitalSignageDeviceResource;
import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.jiql.core.surface.service.SurfaceApplicationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class GraphicalDisplay extends SurfaceDisplay {

    private static final Logger log = LoggerFactory.getLogger(GraphicalDisplay.class);

    private DigitalSignageDeviceResource digitalSignageDeviceResource;
    private CustomerJourneyDeviceResource customerJourneyDeviceResource;
    private SurfaceApplicationService surfaceApplicationService;

    public GraphicalDisplay() {
        try {
            SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        } catch (Exception e) {
            log.error("Could not get access to required SurfaceApplicationDeviceResource using Spring autowiring from Spring context. This can happen in standalone tests without web context");
        }
    }

    /**
     * Preview requests read the playlist from central, and all other requests read the local one.
     * Any Throwable is logged, including a null isPreview failing to unbox or an unset resource,
     * and the empty Program created up front is returned in its place.
     */
    public Program getCurrentPlaylist(Integer gdaId, Integer branchId, Boolean isPreview) {
        Program p = new Program();
        try {
            if (isPreview) {
                p = digitalSignageDeviceResource.getCurrentPlaylistFromCentral(gdaId, branchId);
            } else {
                p = digitalSignageDeviceResource.getCurrentPlaylist(gdaId, branchId);
            }
        } catch (Throwable t) {
            log.error("Unable to get current playlist for gda with id: " + gdaId + ". The error was: " + t.getMessage()
                + ".");
        }

        return p;
    }

    /**
     * The interval is in milliseconds and is the same for every unit and surface type.
     */
    public long readRefreshTime(String unitId, String surfaceType) {
        return 3600000; // 3600 sec = 1 hour
    }

    @Autowired
    public void setDigitalSignageDeviceResource(DigitalSignageDeviceResource digitalSignageDeviceResource) {
        this.digitalSignageDeviceResource = digitalSignageDeviceResource;
    }

    @Autowired
    public void setCustomerJourneyDeviceResource(CustomerJourneyDeviceResource customerJourneyDeviceResource) {
        this.customerJourneyDeviceResource = customerJourneyDeviceResource;
    }

    @Autowired
    public void setSurfaceApplicationService(SurfaceApplicationService surfaceApplicationService) {
        this.surfaceApplicationService = surfaceApplicationService;
    }

    @Override
    protected SurfaceApplicationService getSurfaceApplicationService() {
        return surfaceApplicationService;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected CustomerJourneyDeviceResource getCustomerJourneyDeviceResource() {
        return customerJourneyDeviceResource;
    }


}
