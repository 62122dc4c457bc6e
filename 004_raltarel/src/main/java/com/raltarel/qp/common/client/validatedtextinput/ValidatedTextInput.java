/*
 * Text box that styles its input, limits which characters can be typed, and shows validation
 * errors as an error style plus a tooltip. Constructors set the base style classes and a
 * 255-character limit. setValidator, setAnnotationValidator and setRegExpValidator each register a
 * key-up handler that reruns a Validator on the current text, and a null or empty result counts as
 * valid. setAllowedKeys filters key presses, and validateNow fires a synthetic key-up so the
 * registered validators run without the user typing.
 */
package com.raltarel.qp.common.client.validatedtextinput;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class ValidatedTextInput extends TextBox {

    /**
     * Applied by every constructor; callers can change it afterwards with setMaxLength.
     */
    private static final int DEFAULT_MAX_LENGTH = 255;

    public ValidatedTextInput() {
        setStyle(false);
        setMaxLength(DEFAULT_MAX_LENGTH);
    }

    @UiConstructor
    public ValidatedTextInput(Boolean mandatory) {
        setStyle(mandatory);
        setMaxLength(DEFAULT_MAX_LENGTH);
    }

    public ValidatedTextInput(Boolean mandatory, Validator validator) {
        setStyle(mandatory);
        setValidator(validator);
        setMaxLength(DEFAULT_MAX_LENGTH);
    }

    public void setAllowedKeys(final String allowedKeys) {
        // Reject keys not matching allowedKeys and blink the error style.
        this.addKeyPressHandler(new KeyPressHandler() {
            @Override
            public void onKeyPress(KeyPressEvent event) {

                char charCode = event.getCharCode();
                String key = String.valueOf(charCode);

                // String.matches must match the whole one-character string, so allowedKeys should
                // describe a single character: "[0-9]" accepts "7" and rejects "a". A char code of
                // 0 is let through without checking.
                if (!key.matches(allowedKeys) && charCode != 0) {
                    ValidatedTextInput.this.addStyleName(CSS_FIELD_VALIDATION_ERROR);
                    Timer blinktimer = new Timer() {
                        @Override
                        public void run() {
                            ValidatedTextInput.this.removeStyleName(CSS_FIELD_VALIDATION_ERROR);
                        }
                    };
                    // The error class is removed 100 ms later, so a rejected key gives a short
                    // flash rather than a lasting error mark.
                    blinktimer.schedule(100);
                    ((ValidatedTextInput) event.getSource()).cancelKey();
                }
            }
        });
    }

    /**
     * Validators are bound only to key-up, so text set from code stays unchecked until this method
     * or a real key-up runs them.
     */
    public void validateNow() {
        // A synthetic key up event triggers the registered validators.
        NativeEvent event = Document.get().createKeyUpEvent(false, false, false, false, 64);
        DomEvent.fireNativeEvent(event, this);
    }

    public void setValidator(Validator validator) {
        final Validator transfferedValidator = validator;
        // Each call adds another handler, and earlier validators stay registered. Every registered
        // handler runs on each key-up, and each one writes the title and the error style.
        this.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                String currentValue = getText();
                String error = transfferedValidator.validate(currentValue);
                // An empty string is treated like null, which is how the validators built below
                // report success.
                if (error != null && !error.isEmpty()) {
                    setTitle(error);
                    addStyleName(CSS_FIELD_VALIDATION_ERROR);
                } else {
                    setTitle("");
                    removeStyleName(CSS_FIELD_VALIDATION_ERROR);
                }

            }
        });
    }

    /**
     * Validates based on the annotations in the class given for a specific member
     *
     * @param beanType - This is the bean you want to validate towards.
     * @param keyName - The property to check for.
     * @param language - the language to use for errormessages
     */
    public <T> void setAnnotationValidator(final Class<T> beanType, final String keyName, final QLanguage language) {
        Validator validator = new Validator() {
            @Override
            public String validate(String value) {
                String errors = "";
                // Each violation message is added with a leading space, so two violations give "
                // msgA msgB". No violations leave the empty string, which clears the error.
                Set<ConstraintViolation<T>> violations = ValidationUtil.validateValue(beanType, keyName, value);
                for (ConstraintViolation<T> violation : violations) {
                    errors += " " + ValidationUtil.violationToString(violation, language);
                }
                return errors;
            }
        };
        setValidator(validator);
    }

    public void setRegExpValidator(final String validationRegExp, final String errorMsg) {
        // A null expression attaches nothing, so the field gets no pattern check.
        if (validationRegExp != null) {
            Validator validator = new Validator() {
                @Override
                public String validate(String value) {
                    String error = "";
                    RegExp regExp = RegExp.compile(validationRegExp);
                    // RegExp.test succeeds on a match anywhere in the text, so the pattern needs ^
                    // and $ anchors to constrain the whole value.
                    if (!regExp.test(value)) {
                        error = " " + errorMsg;
                    }
                    return error;
                }
            };
            setValidator(validator);
        }

    }

    private void setStyle(boolean mandatory) {
        // setStyleName replaces all existing classes, so it runs before the mandatory class is
        // added.
        setStyleName(CSS_STYLE_NAME);
        if (mandatory) {
            addStyleName(CSS_STYLE_MANDATORY);
        }
    }

    public void asPassword() {
        // Changing the type attribute turns the box into a masked input, and autocomplete is
        // switched off as well.
        getElement().setAttribute("autocomplete", "off");
        getElement().setAttribute("type", "password");
    }

    /**
     * These are the same class names that ValidatedTextInputCell uses, so cell inputs and this
     * widget share styling.
     */
    private static final String CSS_STYLE_NAME = "inputfield";
    private static final String CSS_FIELD_VALIDATION_ERROR = "errorfield";
    private static final String CSS_STYLE_MANDATORY = "mandatory";
}
