/*
 * Takes a license key for a license that is not yet activated, and offers online activation or an
 * activation request file. The constructor builds the layout, labels the controls, preloads the
 * presenter's current key and sets the key input's format rules before it registers the handlers.
 * Activate passes the upper-cased key to the presenter. The request-file button opens the download
 * in a new window, shows an info message and then asks the presenter to reload the license
 * information. setEnabled turns the input and both buttons on or off together.
 */
package com.raltarel.q.administration.client.license.statewidgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.license.LicensePresenter;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

public class Unactivated extends Composite implements HasEnabled {
    
    private static OnlineUnactivatedUiBinder uiBinder = GWT.create(OnlineUnactivatedUiBinder.class);
    
    interface OnlineUnactivatedUiBinder extends UiBinder<Widget, Unactivated> {
    }
    
    @UiField
    InlineLabel licenseKeyLabel;
    @UiField
    ValidatedTextInput licenseKey;
    @UiField
    Button activateButton;
    @UiField
    Button genActivationRequestFile;
    
    private QLanguage language;
    private LicensePresenter presenter;
    private boolean enabled;
    public Unactivated(QLanguage language, LicensePresenter presenter){
        this.language = language;
        this.presenter = presenter;
        
        // This call must run before any field is used, because only createAndBindUi assigns the
        // @UiField widgets.
        initWidget(uiBinder.createAndBindUi(this));
        licenseKeyLabel.setText(language.get("label.licenseKey"));
        activateButton.setText(language.get("label.activateOnline"));
        genActivationRequestFile.setText(language.get("label.generateActivationRequestFile"));

        // Setup license key validation to masked text input .
        licenseKey.setText(presenter.getCurrentLicenseKey());
        licenseKey.setWidth("290px");
        // The pattern accepts both letter cases, and the handlers upper-case the key before they
        // send it anywhere.
        licenseKey.setRegExpValidator("^([A-Za-z]{4}-){6}[A-Za-z]{4}$", language.get("label.notValidLicenseFormat"));
        licenseKey.setAllowedKeys("[a-zA-Z-]");
        // 34 is exactly 7 × 4 letters plus 6 hyphens, which is the only length the pattern above
        // accepts.
        licenseKey.setMaxLength(34);
        initHandlers();
    }
    
    private void initHandlers(){
        genActivationRequestFile.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Opens the licrequest path one level above the module base in a new browser
                // window, with the upper-cased key as the licensekey parameter.
                Window.open(GWT.getModuleBaseURL() + "../System/licrequest?licensekey=" + licenseKey.getText().toUpperCase(), "_blank", "");
                presenter.showInfoMessage("label.generatingActivationRequestFile");
                // This runs right after the window opens and does not wait for the download to
                // finish.
                presenter.getLicenseInformation();
            }
        });
        activateButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                presenter.activateInternetLicense(licenseKey.getText().toUpperCase());
            }
        });
    }

    /**
     * setStyleName replaces the whole class list, so btn and btndisabled each take the other's
     * place.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        activateButton.setEnabled(enabled);
        genActivationRequestFile.setEnabled(enabled);
        licenseKey.setEnabled(enabled);
        if (enabled){
            activateButton.setStyleName("btn");
            genActivationRequestFile.setStyleName("btn");
        } else {
            activateButton.setStyleName("btndisabled");
            genActivationRequestFile.setStyleName("btndisabled");
        }
    }
    
    /**
     * Returns false until setEnabled is first called, even though the widgets start enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
