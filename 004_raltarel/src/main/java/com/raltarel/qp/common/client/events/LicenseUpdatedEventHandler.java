/*
 * Callback that receives the version and licensee carried by a LicenseUpdatedEvent.
 */
package com.raltarel.qp.common.client.events;

import com.google.gwt.event.shared.EventHandler;

public interface LicenseUpdatedEventHandler extends EventHandler {
    void updateLicense(String version, String licensee);
}
