/*
 * Binds a UiBinder-built form to one MarkTypeUI object. The constructor builds the widgets, fills
 * the labels from the language lookup and copies the object's fields into the inputs. updateForm
 * swaps in another object and refreshes the inputs, and updateValues copies the inputs back into
 * the held object. validate checks whichever object it is given and passes any violations to the
 * error widget. That widget must be supplied through setValidationErrorWidget before validate
 * meets an invalid object, because the field is assigned nowhere else.
 */
package com.raltarel.q.administration.client.marktypes.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;
import com.raltarel.qp.common.client.validation.ValidationErrorWidget;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Form for one MarkTypeUI. updateValues writes into the object given to the constructor or to
 * the latest updateForm call and returns that same object.
 */
public class MarkTypeEditForm extends Composite {
   
   /**
    * Created once through GWT.create and shared by every form instance; each createAndBindUi call
    * still builds a fresh widget tree.
    */
   private static MarkTypeEditFormUiBinder uiBinder = GWT.create(MarkTypeEditFormUiBinder.class);
   
   @UiField
   Label nameLabel;
   @UiField
   Label descriptionLabel;
   @UiField
   Label useCodeLabel;
   @UiField
   Label visibleLabel;

   @UiField
   ValidatedTextInput nameInput;
   @UiField
   TextArea descriptionInput;
   @UiField
   CheckBox useCodeCheckBox;
   @UiField
   CheckBox visibleCheckBox;
   @UiField
   Hidden idInput;
   
   private MarkTypeUI markType;
   private QLanguage language;
   private ValidationErrorWidget validationErrors;

   
   public MarkTypeEditForm(QLanguage language, MarkTypeUI markType) {
      this.language = language;
      this.markType = markType;
      initWidget(uiBinder.createAndBindUi(this));
      initLabels(language);
      initValues(markType);
   }
   
   void initLabels(QLanguage language) {
      nameLabel.setText(language.get("label.name"));
      descriptionLabel.setText(language.get("label.description"));
      useCodeLabel.setText(language.get("label.marks.useCode"));
      visibleLabel.setText(language.get("label.marks.visible"));
   }
   
   void initValues(MarkTypeUI markType) {
      // The hidden id field is only written when the object has an id; otherwise it keeps its
      // current value, and updateValues reads that value back.
      if(markType.getId()!=null) {
         idInput.setValue(markType.getId().toString());
      }
      nameInput.setValue(markType.getName());
      descriptionInput.setValue(markType.getDescription());
      useCodeCheckBox.setValue(markType.isUseCode());
      visibleCheckBox.setValue(markType.isVisible());
   }
 
   /**
    * Refreshes the widgets. updateValues then writes into the object passed here.
    */
   public void updateForm(MarkTypeUI markType) {
      this.markType = markType;
      initValues(markType);
   }
   
   public MarkTypeUI updateValues() {
      // A null or empty hidden value leaves the object's id untouched. Otherwise the text is
      // parsed with Integer.valueOf, so "42" becomes 42 and non-numeric text throws
      // NumberFormatException.
      if(idInput.getValue()!=null && !idInput.getValue().isEmpty()){
         markType.setId(Integer.valueOf(idInput.getValue()));
      }
      markType.setName(nameInput.getValue());
      markType.setDescription(descriptionInput.getValue());
      markType.setUseCode(useCodeCheckBox.getValue());
      markType.setVisible(visibleCheckBox.getValue());
      return markType;
   }
   
   /**
    * Returns true without touching the error widget when there are no violations; the widget is
    * not cleared on success.
    */
   public boolean validate(MarkTypeUI markType) {
      boolean valid = true;
      Set<ConstraintViolation<MarkTypeUI>> violations = ValidationUtil.validate(markType);
      if(!violations.isEmpty()){
         valid = false;
         validationErrors.displayViolations(violations);
      }
      return valid;
   }
   
   public void setValidationErrorWidget(ValidationErrorWidget validationErrors){
      this.validationErrors = validationErrors;
   }
   
   interface MarkTypeEditFormUiBinder extends UiBinder<Widget, MarkTypeEditForm> {
   }
}
