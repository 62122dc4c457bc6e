/*
 * A form with a name input and a description area, carrying a branch profile id that the form
 * never displays. Callers fill it through the setters before showing it and read the values back
 * on save, as BranchProfileListView does for both creating and editing.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

public class NameDescriptionWidget extends Composite {
 
  interface NameDescriptionWidgetUiBinder extends UiBinder<Widget, NameDescriptionWidget> {}

  private static NameDescriptionWidgetUiBinder uiBinder = GWT.create(NameDescriptionWidgetUiBinder.class);
  
  @UiField ValidatedTextInput nameInput;
  @UiField TextArea descriptionInput;
  
  @UiField Label nameLabel;
  @UiField Label descriptionLabel;
  
  /**
   * Null while creating a profile; holds the edited profile's id otherwise.
   */
  Integer branchProfileId;
 
  public NameDescriptionWidget(QLanguage language) {
    initWidget(uiBinder.createAndBindUi(this));
    nameLabel.setText(language.get("label.name"));
    descriptionLabel.setText(language.get("label.description"));
    
    // The browser then refuses to accept more than 255 characters typed into the description.
    descriptionInput.getElement().setAttribute("maxlength", "255");
  }
  
  /**
   * Prefills the id, name and description for immediate editing, and sets the same labels and
   * length limit as the other constructor.
   */
  public NameDescriptionWidget(QLanguage language, Integer branchProfileId, String name, String description) {
    initWidget(uiBinder.createAndBindUi(this));
    this.branchProfileId = branchProfileId;
    nameInput.setValue(name);
    descriptionInput.setText(description);
    
    descriptionInput.getElement().setAttribute("maxlength", "255");
    nameLabel.setText(language.get("label.name"));
    descriptionLabel.setText(language.get("label.description"));
  }
  
  public Integer getBranchProfileId() {
    return branchProfileId;
  }
  
  public void setBranchProfileId(Integer branchProfileId) {
    this.branchProfileId = branchProfileId;
  }
  
  public void setName (String name) {
    // The name goes through ValidatedTextInput's value accessor, while the description uses the
    // TextArea text.
    nameInput.setValue(name);
  }
  
  public String getName () {
    return nameInput.getValue();
  }
  
  public void setDescription (String description) {
    descriptionInput.setText(description);
  }
  
  public String getDescription () {
    return descriptionInput.getText();
  }
  
}
