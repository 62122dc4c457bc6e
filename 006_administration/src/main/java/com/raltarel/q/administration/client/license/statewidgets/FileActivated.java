/*
 * Shows the key of a license that was activated by file, and offers to update it or to generate an
 * update request file. The constructor builds the UiBinder layout, fills the labels from the
 * language bundle, preloads the presenter's current key and sets the key input's format rules
 * before it wires the click handlers. Update passes the upper-cased key to the presenter. The
 * request-file button opens a download for that key, then asks the presenter to refresh the
 * license information. setEnabled turns the input and both buttons on or off together.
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

public class FileActivated extends Composite implements HasEnabled{
    
    private static FileActivatedUiBinder uiBinder = GWT.create(FileActivatedUiBinder.class);
    interface FileActivatedUiBinder extends UiBinder<Widget, FileActivated> {
    }
    
    @UiField
    InlineLabel licenseKeyLabel;
    @UiField
    ValidatedTextInput licenseKey;
    @UiField
    Button updateButton;
    @UiField
    Button genUpdateRequestFile;

    private QLanguage language;
    private LicensePresenter presenter;
    private boolean enabled;
    
    public FileActivated(QLanguage language, LicensePresenter presenter){
        this.language = language;
        this.presenter = presenter;
        
        // This call has to come first, because the @UiField widgets are null until createAndBindUi
        // assigns them.
        initWidget(uiBinder.createAndBindUi(this));
        licenseKeyLabel.setText(language.get("label.licenseKey"));
        updateButton.setText(language.get("label.updateLicense"));
        genUpdateRequestFile.setText(language.get("label.generateUpdateRequestFile"));

        // Setup license key validation to masked text input .
        licenseKey.setText(presenter.getCurrentLicenseKey());
        licenseKey.setWidth("290px");
        // The pattern accepts seven groups of four letters joined by six hyphens, 28 + 6 = 34
        // characters, which is why the maximum length below is 34;
        // ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZAB passes.
        licenseKey.setRegExpValidator("^([A-Za-z]{4}-){6}[A-Za-z]{4}$", language.get("label.notValidLicenseFormat"));
        // Typing is limited to letters and the hyphen, and letters of either case pass, so the
        // handlers upper-case the text before using it.
        licenseKey.setAllowedKeys("[a-zA-Z-]");
        licenseKey.setMaxLength(34);
        initHandlers();
    }
    
    private void initHandlers(){
        updateButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                presenter.updateInternetLicence(licenseKey.getText().toUpperCase());
            }
        });
        genUpdateRequestFile.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The URL resolves one level above the module base, to the System path. It carries
                // the upper-cased key as the licensekey query parameter and opens in a new window.
                Window.open(GWT.getModuleBaseURL() + "../System/licrequest?licensekey=" + licenseKey.getText().toUpperCase(), "_blank", "");
                presenter.getLicenseInformation();
            }
        });
    }

    /**
     * setStyleName replaces every class name on a button, so btn and btndisabled overwrite each
     * other instead of adding to it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateButton.setEnabled(enabled);
        genUpdateRequestFile.setEnabled(enabled);
        licenseKey.setEnabled(enabled);
        if (enabled){
            updateButton.setStyleName("btn");
            genUpdateRequestFile.setStyleName("btn");
        } else {
            updateButton.setStyleName("btndisabled");
            genUpdateRequestFile.setStyleName("btndisabled");
        }
    }

    /**
     * Returns the last value passed to setEnabled. Before the first call it is false, even though
     * the widgets start enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
