/*
 * Base for device resources that derives each resource's name from its concrete class name.
 * Subclasses that need a specific device return a per-device copy from getDeviceResource; all
 * others share one instance.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;

public abstract class AbstractDeviceResource implements DeviceResource {
    protected final String resourceName;
    protected DeviceJpa device;

    /**
     * The runtime class name must contain "DeviceResource" with at least one character before it.
     * Otherwise substring or the first-character access throws. For example,
     * CustomerJourneyDeviceResourceBean gives "customerJourney", then "customer_Journey", then
     * CUSTOMER_JOURNEY.
     */
    protected AbstractDeviceResource() {
        String className = getClass().getSimpleName();
        int index = className.indexOf("DeviceResource");
        char[] camelCaseName = className.substring(0, index).toCharArray();
        // Lowercasing the first letter keeps the loop from putting an underscore at the front.
        camelCaseName[0] = Character.toLowerCase(camelCaseName[0]);

        // Convert to snake (upper) case.
        StringBuilder sb = new StringBuilder();
        for (char c : camelCaseName) {
            if (Character.isUpperCase(c)) {
                sb.append('_');
            }
            sb.append(c);
        }
        resourceName = sb.toString().toUpperCase();
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public boolean isDeviceRequired() {
        return false;
    }

    // Override to return a device-specific resource.
    public AbstractDeviceResource getDeviceResource(DeviceJpa device) {
        if (isDeviceRequired()) {
            throw new UnsupportedOperationException(getClass().getName() + " does not override required method getDeviceResource(DeviceJpa device)");
        }
        return this;
    }
}
