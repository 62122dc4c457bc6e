/*
 * Spring component that forwards push events to the CometD server held in CometDServerRegistry,
 * either as appointment events or as events scoped to one resource id; it relies on Initializer
 * having stored that server first.
 */
package com.raltarel.qp.calendar.push;

import com.raltarel.qp.calendar.push.event.Event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventSender {

    @Autowired
    CometDServerRegistry cometDServerRegistry;

    public void sendEvent(Event event) {
    	cometDServerRegistry.getCometDServer().onAppointmentEvent(event);
    }

    public void sendResourceEvent(Event event, Long resourceId) {
        cometDServerRegistry.getCometDServer().onResourceEvent(event, resourceId);
    }
}
