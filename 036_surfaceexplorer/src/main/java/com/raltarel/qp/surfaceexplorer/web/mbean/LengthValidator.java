/*
 * Rejects text input longer than 255 characters.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class LengthValidator implements Validator {

  public void validate(FacesContext context, UIComponent component, Object value)
    throws ValidatorException {

    // The value is cast without a check, so the component must submit a String.
    String inputValue = (String) value;
    // Exactly 255 characters passes, and 256 fails.
    if (inputValue.length() > 255) {
      // The readable message is added as a global message, and the exception carries an empty
      // FacesMessage only to stop the JSF lifecycle.
      FacesContext.getCurrentInstance().addMessage(null,
        new FacesMessage(FacesMessage.SEVERITY_ERROR,
        MessageUtil.getLabel("too.many.characters.entered"), null));
      throw new ValidatorException(new FacesMessage());
    }
  }
}
