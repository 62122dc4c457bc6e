/*
 * Serves a touch application unit: it issues tickets for a chosen service and supplies service
 * names for buttons, on top of what SurfaceDisplay provides. The constructor asks the current
 * Spring web context to call the autowired setters, and the getters hand those collaborators to
 * the base class. Neither public method throws: failures are only logged, and show up as a missing
 * ticket or a null button text.
 */
package com.raltarel.qp.jiql.core.surface.dwr;

import com.raltarel.qp.api.connectors.device.CustomerJourneyDeviceResource;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.surface.service.SurfaceApplicationService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class TouchApplication extends SurfaceDisplay {

    private static final Logger log = LoggerFactory.getLogger(TouchApplication.class.getName());

    private CustomerJourneyDeviceResource customerJourneyDeviceResource;
    private SurfaceApplicationService surfaceApplicationService;

    /**
     * If injection throws, the error is logged and the instance keeps null collaborators, so later
     * calls fail inside their own catch blocks.
     */
    public TouchApplication() {
        try {
            SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
        } catch (Exception e) {
            log.error("Could not get access to required SurfaceApplicationDeviceResource using Spring autowiring from Spring context. This can happen in standalone tests without web context");
        }
    }

    /**
     * The caller's parameters are copied into a fresh map, so a null map becomes an empty one.
     * serviceId is narrowed with intValue, so values outside the int range wrap: 4294967297
     * becomes 1. A null serviceId throws inside the try and is logged like any other failure.
     */
    public void createVisit(Long serviceId, String unitId, HashMap<String, String> touchAppParameters) {
        try {
            Map<String, String> parameters = new HashMap<String, String>();
            if (touchAppParameters != null) {
                parameters.putAll(touchAppParameters);
            }
            Long id = surfaceApplicationService.issueTicket(unitId, serviceId.intValue(), true, parameters);

            // A null ticket id counts as a failure and becomes E8026, so it is logged through the
            // QException branch.
            if (null == id) {
                throw new QException(QExceptionCode.E8026,
                    new String[] { "The response from the service call was empty" });
            }
        } catch (QException x) {
            // Debug logging changes only how the stack trace is recorded: the QP stack-trace form
            // when debug is on, the exception itself otherwise. Both are logged at error level.
            if (log.isDebugEnabled()) {
                log.error("Could not issue ticket : " + x.getMessage(), QException.getQPStackTrace(x));
            } else {
                log.error("Could not issue ticket : " + x.getMessage(), x);
            }

        } catch (Exception e) {
            log.error("Could not issue ticket : " + e.getMessage(), QException.getQPStackTrace(e));

        }
    }

    /**
     * The external name is used when non-empty, and otherwise the internal name; an empty external
     * name with internal name "Pharmacy" gives "Pharmacy". A preview reads the service from
     * central by id alone, without branchId. Any failure is logged and null is returned.
     */
    public String getButtonText(Integer branchId, Integer serviceId, boolean isPreview) {

        String buttonText = null;
        try {
            Service service;
            if (isPreview) {
                service = surfaceApplicationService.fetchServiceFromCentral(serviceId);
            } else {
                service = surfaceApplicationService.fetchService(branchId, serviceId);
            }

            if (service.getExternalName() != null && service.getExternalName().length() > 0) {
                buttonText = service.getExternalName();
            } else {
                buttonText = service.getInternalName();
            }

        } catch (Exception e) {
            log.error("Could not fetch service with ID " + serviceId, QException.getQPStackTrace(e));
        }
        return buttonText;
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

    @Autowired
    public void setCustomerJourneyDeviceResource(CustomerJourneyDeviceResource customerJourneyDeviceResource) {
        this.customerJourneyDeviceResource = customerJourneyDeviceResource;
    }

    @Autowired
    public void setSurfaceApplicationService(SurfaceApplicationService surfaceApplicationService) {
        this.surfaceApplicationService = surfaceApplicationService;
    }


}
