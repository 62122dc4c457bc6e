package com.raltarel.qp.common.client.validatedtextinput;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Text input cell that is always in edit mode, rendering an input element with tab index, max
 * length and validation styles.
 */
public class ValidatedTextInputCell<T> extends KeyPressableTextInputCell implements HasValidator<T> {

    interface Template extends SafeHtmlTemplates {

        @Template("<input type=\"text\" value=\"{0}\" tabindex=\"{1}\" class=\"{2}\" maxlength=\"{3}\" />")
        SafeHtml input(String content, String tabIndex, String styleClass, String maxlength);

        @Template("<input type=\"text\" value=\"{0}\" tabindex=\"{1}\" class=\"{2}\" title=\"{3}\" maxlength=\"{4}\" />")
        SafeHtml inputWithError(String content, String tabIndex, String styleClass, String message, String maxlength);
    }
    /**
     * The HTML templates used to render the cell.
     */
    private static Template template = GWT.create(Template.class);
    private final int startTabIndex;
    private CellValidator<T> validator;
    /**
     * With no explicit limit, Integer.MAX_VALUE is written as the maxlength attribute.
     */
    private int maxLength = Integer.MAX_VALUE;
    /**
     * ".*" accepts every single typed character.
     */
    private String allowedKeys = ".*";
    private boolean mandatory;
    /**
     * This map is shared by every row the cell renders and entries are only added, keyed by the
     * invalid value string.
     */
    private Map<String, String> errors = new HashMap<String, String>();

    public ValidatedTextInputCell() {
        startTabIndex = 0;
    }

    public ValidatedTextInputCell(int startTabIndex) {
        this.startTabIndex = startTabIndex;
    }

    @Override
    public boolean isEditing(Context context, Element parent, String value) {
        // Always editing, so every row renders as an input element.
        return true;
    }

    @Override
    public void render(Context context, String value, SafeHtmlBuilder sb) {

        T key = (T) context.getKey();
        ViewData viewData = (ViewData) getViewData(key);
        // Typed view data is dropped once the model value equals it, so the model value is shown
        // again.
        if (viewData != null && viewData.getCurrentValue().equals(value)) {
            clearViewData(key);
            viewData = null;
        }

        if (validator != null) {
            // The validator receives the row key, not the cell string.
            Map<String, String> ee = validator.validate(key);
            errors.putAll(ee);
        }
        String className = CSS_STYLE_NAME;
        if (mandatory) {
            className = className + " " + CSS_STYLE_MANDATORY;
        }
        String errorMsg = "";
        // The error lookup uses the model value, not the typed text shown from view data.
        if (!errors.isEmpty() && errors.containsKey(value)) {
            className = className + " " + CSS_FIELD_VALIDATION_ERROR;
            errorMsg = errors.get(value) == null ? "" : errors.get(value);
        }

        String strToDisp = viewData != null && viewData.getCurrentValue() != null ? viewData.getCurrentValue() : value;
        // The digits are concatenated, not added: start 1, row 4, column 0 give "141"; start 0,
        // row 3, column 1 give "032", which the next line turns into 32. The result must fit in an
        // int.
        String tabIndex = "" + startTabIndex + context.getIndex()
                + (1 + context.getColumn());
        tabIndex = String.valueOf(Integer.valueOf(tabIndex));
        // A null value renders as an empty input.
        strToDisp = strToDisp == null ? "" : strToDisp;
        // A title attribute is written only when there is a message.
        if (errorMsg.length() == 0) {
            sb.append(template.input(strToDisp, tabIndex, className, String.valueOf(maxLength)));
        } else {
            sb.append(template.inputWithError(strToDisp, tabIndex, className, errorMsg, String.valueOf(maxLength)));
        }
    }

    @Override
    public void setFieldValidator(CellValidator<T> validator) {
        this.validator = validator;
    }

    /**
     * Sets a regular expression with keys which are allowed to be pressed
     *
     * @param allowedKeys - Regular expression of characters allowed in this text field.
     */
    public void setAllowedKeys(String allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected void finishEditing(Element parent, String value, Object key, ValueUpdater<String> valueUpdater) {
        super.finishEditing(parent, value, key, valueUpdater);
    }

    @Override
    public void onBrowserEvent(Cell.Context context, Element parent, String value, NativeEvent event, ValueUpdater<String> valueUpdater) {
        super.onBrowserEvent(context, parent, value, event, valueUpdater);
        if ("keypress".equals(event.getType()) && event.getCharCode() != 0) {
            // As in ValidatedTextInput, char code 0 is exempted; other keys are checked against
            // the pattern.
            String keystroke = String.valueOf((char) event.getCharCode());
            handleInvalidKeystroke(keystroke, event);
        }
    }

    /**
     * Override this method to change behavior when a user enters char not matching the regular expression specified by @link #allowedKeys
     *
     * @param keystroke - the keystroke that is not allowed.
     */
    protected void handleInvalidKeystroke(String keystroke, NativeEvent event) {
        if (!keystroke.matches(allowedKeys)) {
            GWT.log("Invalid keystroke.");
            // Preventing the default keeps the character out of the input.
            event.preventDefault();
        }
    }

    /** CSS style name */
    private static final String CSS_STYLE_NAME = "inputfield";
    /** CSS style name */
    private static final String CSS_FIELD_VALIDATION_ERROR = "errorfield";
    /** CSS style name */
    private static final String CSS_STYLE_MANDATORY = "mandatory";

    public void setMandatory() {
        mandatory = true;
    }

    /**
     * Validates based on the annotations in the class given for a specific member
     *
     * @param ui - This is the bean you want to validate towards.
     * @param propertyName - The property to check for.
     * @param language - the language to use for errormessages
     * @return A map of errors with key as value and a value as a localized error message.
     */
    public static <T> Map<String, String> validateColumnValue(T ui, String propertyName, QLanguage language) {
        Map<String, String> errors = new HashMap<String, String>();
        Set<ConstraintViolation<T>> violations = ValidationUtil.validateProperty(ui, propertyName);
        for (ConstraintViolation<T> violation : violations) {
            // A null invalid value is stored under "", the same key an empty field value looks up.
            String invalidValue = violation.getInvalidValue() == null ? "" : violation.getInvalidValue().toString();
            errors.put(invalidValue, ValidationUtil.violationToString(violation, language));
        }
        return errors;
    }
}
