/*
 * Dialog panel that uploads a unit template file through a form and lists existing templates as
 * TemplateItemWidget rows sharing one listener. Upload feedback goes to a ValidationErrorWidget
 * set from outside. It shows a "message" style while uploading, then success or error styling
 * chosen from the response body. An empty body counts as success and asks the listener to reload
 * templates. Any other body is read as a message key, optionally followed by parameters, and
 * looked up in the language bundle.
 */
package com.raltarel.q.administration.client.unittypes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.client.unittemplates.TemplateItemWidget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.XsrfProtectedWidget;
import com.raltarel.qp.common.client.validation.ValidationErrorWidget;

import java.util.List;

/**
 * Uploads unit templates and lists the existing ones.
 *
 */
public class UnitTemplatesDialogWidget extends XsrfProtectedWidget {

  private static UnitTypeTemplatesDialogWidgetUiBinder uiBinder = GWT.create(UnitTypeTemplatesDialogWidgetUiBinder.class);

  interface UnitTypeTemplatesDialogWidgetUiBinder extends UiBinder<Widget, UnitTemplatesDialogWidget> {}


  private TemplateItemWidget.Listener listener;

  @UiField
  InlineLabel headlineNewTemplateLabel;
  @UiField
  InlineLabel infoNewTemplateLabel;
  @UiField
  InlineLabel headlineExistingTemplateLabel;
  @UiField
  InlineLabel infoExistingTemplateLabel;
  @UiField
  Label uploadUnitLabel;
  @UiField
  VerticalPanel templatesListPanel;
  @UiField
  FormPanel uploadPanel;
  @UiField
  Hidden xsrfToken;
  @UiField
  Button uploadButton;

  private QLanguage language;

  /**
   * Must be set through setValidationErrorWidget before an upload, since both submit handlers call
   * it without a null check.
   */
  private ValidationErrorWidget validationErrors;

  public UnitTemplatesDialogWidget(final TemplateItemWidget.Listener listener, final QLanguage language) {
    this.listener = listener;
    this.language = language;
    initWidget(uiBinder.createAndBindUi(this));
    
    headlineNewTemplateLabel.setText(language.get("label.uploadUnitTypeTemplate"));
    infoNewTemplateLabel.setText(language.get("label.uploadUnitTypeTemplateInfo"));
    headlineExistingTemplateLabel.setText(language.get("label.existingUnitTypeTemplates"));
    infoExistingTemplateLabel.setText(language.get("label.existingUnitTypeTemplatesInfo"));
    uploadUnitLabel.setText(language.get("label.selectUnitTypeTemplateFile"));
    uploadButton.setText(language.get("label.upload"));
    uploadPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
      @Override
      public void onSubmit(FormPanel.SubmitEvent event) {
        validationErrors.setStyleName("message");
        validationErrors.displayErrorMessage(language.get("label.uploading"));
      }
    });
    // Hands the hidden xsrfToken form field to the inherited populateXsrfField once, at
    // construction, before any upload can be submitted.
    populateXsrfField(xsrfToken);
    uploadPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
      @Override
      public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
        String results = event.getResults();
        // A null or empty response means success, and only then is reloadUnitTemplates called.
        if (results == null || results.length() == 0) {
          listener.reloadUnitTemplates();
          validationErrors.setStyleName("message okmsg");
          validationErrors.displayErrorMessage(language.get("label.unitTemplateUploadSuccessful"));
        } else {
          // Only the text after the first colon is kept; for example "error:label.x|a|b" becomes
          // "label.x|a|b".
          if (results.contains(":")) {
            results = results.substring(results.indexOf(":") + 1);
          }
          validationErrors.setStyleName("message errmsg");
          // A body with no bar is used as a key by itself, with no parameters.
          if (results.indexOf("|") == -1) {
            validationErrors.displayErrorMessage(language.get(results));
          } else {
            // split takes a regex, hence the escaped bar. "label.x|a|b" gives key "label.x" and
            // params ["a","b"]. String.split drops trailing empty parts, so "label.x|a|" gives
            // only ["a"].
            String[] parts = results.split("\\|");
            String bundleKey = parts[0];
            String[] params = new String[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
              params[i - 1] = parts[i];
            }
            validationErrors.displayErrorMessage(language.get(bundleKey, params));
          }
        }
      }
    });
  }
  
  public void setValidationErrorWidget( ValidationErrorWidget validationErrorWidget ){
    this.validationErrors = validationErrorWidget;
  }



  /**
   * Rebuilds every row from scratch with the shared listener; an empty list leaves the panel
   * empty.
   */
  public void reRender( List<UnitTemplateUI> templates ){
    templatesListPanel.clear();
    for (UnitTemplateUI template : templates) {
      TemplateItemWidget templateItem = new TemplateItemWidget(template, listener, language);
      templatesListPanel.add(templateItem);
    }    
  }

  @UiHandler(value="uploadButton")
  public void upload(ClickEvent event) {
    // Triggers the submit handler, and then, on response, the submit-complete handler.
    uploadPanel.submit();
  }
}
