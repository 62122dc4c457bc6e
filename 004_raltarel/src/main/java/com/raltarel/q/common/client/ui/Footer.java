/*
 * Shows a footer with a "powered by" version line and a licensee line, both formatted through
 * QLanguage message keys. The constructor binds the UiBinder template first, because the two label
 * fields are only filled by createAndBindUi. It then fills the labels from the language's footer
 * data. Finally it listens on the event bus for LicenseUpdatedEvent and reruns the same update
 * with the event's version and licensee, so the footer follows license changes without being
 * rebuilt.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.events.LicenseUpdatedEvent;
import com.raltarel.qp.common.client.events.LicenseUpdatedEventHandler;

public class Footer extends Composite {
    private static FooterUiBinder uiBinder = GWT.create(FooterUiBinder.class);

    @UiField
    InlineLabel versionLabel;
    @UiField
    InlineLabel licenseeLabel;

    public Footer(final QLanguage language, EventBus eventBus) {
        initWidget(uiBinder.createAndBindUi(this));
        String qpVersion = language.get("footerdata.version");
        String licensee = language.get("footerdata.licensee");

        // The initial text comes from the language bundle, so a footer built before any license
        // event still shows a version and licensee state.
        updateFooter(language, qpVersion, licensee);

        eventBus.addHandler(LicenseUpdatedEvent.TYPE, new LicenseUpdatedEventHandler() {
            @Override
            public void updateLicense(String version, String licensee) {

                updateFooter(language, version, licensee);
            }
        });
    }
    
    private void updateFooter(QLanguage language, String version, String licensee){
        versionLabel.setText(language.get("label.poweredBy", version));        
        
        // A null or empty licensee both fall to the not-licensed text, so "" shows
        // label.notLicensed rather than a "licensed to" line with a blank name.
        if (licensee != null && !licensee.equals(""))
        {           
            licenseeLabel.setText(language.get("label.licensedTo", licensee));
        }
        else
        {           
            licenseeLabel.setText(language.get("label.notLicensed"));
        }
        
    }

    interface FooterUiBinder extends UiBinder<Widget, Footer> {
    }
}
