/*
 * Carries a license version and licensee to handlers registered under TYPE; dispatch passes both
 * strings to updateLicense unchanged.
 */
package com.raltarel.qp.common.client.events;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Event used for feedback of a license update.
 */
public class LicenseUpdatedEvent extends GwtEvent<LicenseUpdatedEventHandler> {

    /**
     * Shared key that handlers register under; getAssociatedType returns it so the event bus
     * routes this event to them.
     */
    public static Type<LicenseUpdatedEventHandler> TYPE = new Type<LicenseUpdatedEventHandler>();

    private String version;
    private String licensee;

    public LicenseUpdatedEvent(String version, String licensee) {
        this.version = version;
        this.licensee = licensee;
    }

    @Override
    public Type<LicenseUpdatedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(LicenseUpdatedEventHandler licenseUpdatedEventHandler) {
        licenseUpdatedEventHandler.updateLicense(version, licensee);
    }
}
