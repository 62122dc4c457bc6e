/*
 * Binds each security configuration event name to a name-and-type pair, so callers get both from
 * one enum constant; all three constants use the SYS_CONFIG event type.
 */
package com.raltarel.qp.constants;

import com.raltarel.qp.api.event.EventType;

public enum SecurityEventType {

    SECURITY_CONFIGURATION_PUBLISH(new EventNameAndType(SecurityEventNames.SECURITY_CONFIGURATION_PUBLISH, EventType.SYS_CONFIG)),
    STARTED_SECURITY_CONFIGURATION_PUBLISH(new EventNameAndType(SecurityEventNames.STARTED_SECURITY_CONFIGURATION_PUBLISH, EventType.SYS_CONFIG)),
    FINISHED_SECURITY_CONFIGURATION_PUBLISH(new EventNameAndType(SecurityEventNames.FINISHED_SECURITY_CONFIGURATION_PUBLISH, EventType.SYS_CONFIG));

    private final EventNameAndType eventNameAndType;

    SecurityEventType(EventNameAndType eventNameAndType) {
        this.eventNameAndType = eventNameAndType;
    }

    public EventNameAndType getEventNameAndType() {
        return eventNameAndType;
    }

    @Override
    public String toString() {
        // toString reports the wrapped pair instead of the constant name, so use name() where the
        // enum identifier itself is needed.
        return "SecurityEventType{" + "eventNameAndType=" + eventNameAndType + '}';
    }

}
