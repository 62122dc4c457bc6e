/*
 * Shows the key of a license that was activated over the internet, and lets the user update it or
 * deactivate the license. The constructor builds the layout, labels the controls, preloads the
 * presenter's current key and sets the key input's format rules, then registers the two click
 * handlers. Update sends the upper-cased key to the presenter, while deactivate calls the
 * presenter with no arguments. setEnabled turns the input and both buttons on or off together.
 */
package com.raltarel.q.administration.client.license.statewidgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.license.LicensePresenter;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

public class InternetActivated extends Composite implements HasEnabled {

    private static InternetActivatedUiBinder uiBinder = GWT.create(InternetActivatedUiBinder.class);

    interface InternetActivatedUiBinder extends UiBinder<Widget, InternetActivated> {
    }
    @UiField
    InlineLabel licenseKeyLabel;
    @UiField
    ValidatedTextInput licenseKey;
    @UiField
    Button updateButton;
    @UiField
    Button deactivateButton;

    private QLanguage language;
    private LicensePresenter presenter;
    private boolean enabled;
    public InternetActivated(QLanguage language, LicensePresenter presenter) {
        
        this.language = language;
        this.presenter = presenter;

        // This call must come before every field access below, because the @UiField widgets are
        // null until createAndBindUi assigns them.
        initWidget(uiBinder.createAndBindUi(this));
        licenseKeyLabel.setText(language.get("label.licenseKey"));
        updateButton.setText(language.get("label.updateLicense"));
        deactivateButton.setText(language.get("label.deactivateLicense"));

        // Setup license key validation to masked text input .
        licenseKey.setText(presenter.getCurrentLicenseKey());
        licenseKey.setWidth("290px");
        // Seven four-letter groups with six hyphens make 34 characters, which matches setMaxLength
        // below. A lower-case key such as abcd-efgh-ijkl-mnop-qrst-uvwx-yzab also passes.
        licenseKey.setRegExpValidator("^([A-Za-z]{4}-){6}[A-Za-z]{4}$", language.get("label.notValidLicenseFormat"));
        licenseKey.setAllowedKeys("[a-zA-Z-]");
        licenseKey.setMaxLength(34);
        initHandlers();
    }

    private void initHandlers(){
        updateButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Upper-casing means a key typed as abcd-efgh-ijkl-mnop-qrst-uvwx-yzab reaches the
                // presenter as ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZAB.
                presenter.updateInternetLicence(licenseKey.getText().toUpperCase());
            }
        });
        
        deactivateButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                presenter.deactivateInternetLicense();
            }
        });
    }

    /**
     * Each button's class is replaced outright by btn or btndisabled, which drops any other class
     * names it had.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateButton.setEnabled(enabled);
        deactivateButton.setEnabled(enabled);
        licenseKey.setEnabled(enabled);
        if (enabled){
            updateButton.setStyleName("btn");
            deactivateButton.setStyleName("btn");
        } else {
            updateButton.setStyleName("btndisabled");
            deactivateButton.setStyleName("btndisabled");
        }

    }

    /**
     * Returns false until setEnabled is first called.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
