/*
 * Reacts to events delivered to it as an EventListener: CUSTOMER events are handled, and any other
 * type is only logged at debug level. For an update-customer event it turns the event's "customer"
 * parameter into a GenericCustomer and passes it to the appointment customer manager. It then asks
 * the appointment manager to evict the appointment caches for that customer's id. All customer
 * handling runs while holding the shared configuration lock, so it never overlaps with other code
 * synchronised on that same object.
 */
package com.raltarel.qp.jiql.core.customer;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cm.ConfigurationManagerBean;
import com.raltarel.qp.jiql.core.domain.app.AppointmentCustomerManager;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomerUpdateEventListener implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(CustomerUpdateEventListener.class);

    @Autowired
    private AppointmentCustomerManager appointmentCustomerManager;

    @Autowired
    private AppointmentManager appointmentManager;

    @Override
    public void handleEvent(Event event) throws QException {
        log.debug("Received Event [{}]", event);
        switch (event.getEventType()) {
            case CUSTOMER:
                handleCustomerEvent(event);
                break;

            default:
                log.debug("Unhandled event type: {}", event.getEventName());
                break;
        }
    }

    private void handleCustomerEvent(Event event) throws QException {
        synchronized (ConfigurationManagerBean.CONFIGURATION_SEMAPHORE) {
            log.debug("CustomerSync received a {} event.", event.getEventName());
            // Any event name other than EVT_UPDATE_CUSTOMER falls through to the empty default and
            // is dropped with only the debug line above.
            switch (event.getEventName()) {
                case "EVT_UPDATE_CUSTOMER":
                    GenericCustomer customer = JsonUtil.convert(event.getParameter("customer"), GenericCustomer.class);
                    updateCustomer(customer);
                    // Eviction runs only after the update returns; if updateCustomer throws, the
                    // QException propagates and the caches are left as they were.
                    evictAppointmentCachesForCustomer(customer);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateCustomer(GenericCustomer customer) throws QException {
        appointmentCustomerManager.updateCustomer(customer);
    }

    /**
     * Evicts the appointment caches that refer to the given customer.
     */
    private void evictAppointmentCachesForCustomer(GenericCustomer customer) throws QException {
        appointmentManager.evictAppointmentCacheForCustomer(customer.getId());
    }
}
