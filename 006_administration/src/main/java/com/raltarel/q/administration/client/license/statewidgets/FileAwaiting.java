/*
 * Lets the user upload a license file through a form panel, or cancel the pending file activation.
 * The constructor builds the layout, labels the buttons, puts the XSRF token into the form's
 * hidden field and registers the handlers. Clicking upload submits the form. The submit handler
 * then shows an uploading message and disables both buttons. The submit-complete handler passes
 * the server's response on to the presenter and enables the buttons again. Cancel goes straight to
 * the presenter.
 */
package com.raltarel.q.administration.client.license.statewidgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.license.LicensePresenter;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.XsrfProtectedWidget;

public class FileAwaiting extends XsrfProtectedWidget implements HasEnabled {
    private static FileAwaitingUiBinder uiBinder = GWT.create(FileAwaitingUiBinder.class);
    interface FileAwaitingUiBinder extends UiBinder<Widget, FileAwaiting> {
    }

    @UiField
    FormPanel uploadPanel;
    @UiField
    Hidden xsrfToken;
    @UiField
    Button uploadButton;
    @UiField
    Button cancelButton;
    
    private QLanguage language;
    private LicensePresenter presenter;
    private boolean enabled;
    
    public FileAwaiting(QLanguage language, LicensePresenter presenter){
        this.language = language;
        this.presenter = presenter;
        
        initWidget(uiBinder.createAndBindUi(this));
        uploadButton.setText(language.get("label.upload"));
        cancelButton.setText(language.get("label.cancelFileActivation"));
        // Fills the hidden field so that the token is posted with the form. This has to happen
        // after createAndBindUi has assigned xsrfToken.
        populateXsrfField(xsrfToken);
        initHandlers();
    }

    private void initHandlers(){
        
        uploadPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
            public void onSubmit(FormPanel.SubmitEvent event) {
                // Disabling the buttons here stops a second upload or a cancel from starting while
                // the first submission is still running.
                presenter.showInfoMessage("label.uploading");
                setEnabled(false);
            }
        });
        uploadPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                // getResults returns the body text of the response frame, and it can be null when
                // that content cannot be read.
                String results = event.getResults();
                // Both branches enable the buttons again after the submit handler disabled them,
                // so the user can act whatever the outcome.
                if (results == null || !results.equals("<pre></pre>")) {
                    presenter.activateFileLicense();
                    setEnabled(true);
                } else {
                    presenter.showErrorMessage(results);
                    setEnabled(true);
                }
               
            }
        });
        cancelButton.addClickHandler(new ClickHandler(){
            public void onClick(ClickEvent event) {
                presenter.cancelFileActivation();
            }
        });
    }
    
    /**
     * UiBinder binds this method to the upload button's click. Submitting then fires the submit
     * handler that initHandlers registered.
     */
    @UiHandler("uploadButton")
    public void upload(ClickEvent event){
        uploadPanel.submit();
    }
    
    /**
     * This widget has no text input, so only the two buttons change.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        uploadButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        if (enabled) {
            uploadButton.setStyleName("btn");
            cancelButton.setStyleName("btn");
        } else {
            uploadButton.setStyleName("btndisabled");
            cancelButton.setStyleName("btndisabled");
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
