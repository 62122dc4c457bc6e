/*
 * Validates a unit parameter's input value against its optional regular expression, then its
 * mandatory flag, and marks the source widget with CSS classes. "errmsg" flags a failed check,
 * while a mandatory field gets "mandatory" back once it passes. The regexp check runs first, and
 * the mandatory check only runs when it passes, so a pattern failure keeps focus and the error
 * class without any mandatory restyling.
 */
package com.raltarel.qp.common.client.validation;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.ui.FocusWidget;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

public class UnitParameterValidator {

    public static void validateParameterValue(ValueChangeEvent<String> event, UnitParameterUI param) {
        boolean isValid = performRegExpValidation(event, param);
        if(isValid) {
            performMandatoryValidation(event.getValue(), event.getSource(), param);
        }
    }

    /**
     * Returns true when no regexp is set. The pattern is compiled on every call and tested against
     * the event's new value.
     */
    private static boolean performRegExpValidation(ValueChangeEvent<String> event, UnitParameterUI param) {
        if (param.getRegexp() != null) {
            RegExp p = RegExp.compile(param.getRegexp());
            if (!p.test(event.getValue())) {
                markAsInvalid(event.getSource(), false);
                return false;
            } 
            markAsValid(event.getSource(), false);
        } 
        return true;
    }

    /**
     * A value counts as missing when it is null, blank after trimming, or the "-1" placeholder
     * that the list widgets use for their first item; for example "  " and "-1" fail while "0"
     * passes. Non-mandatory parameters always return true and leave the styling untouched.
     */
    public static boolean performMandatoryValidation(String value, Object source, UnitParameterUI param) {
        if (param.isMandatory()) {
            if ((value == null) || value.trim().equals("") || value.equals("-1")) {
                markAsInvalid(source, true);
                return false;
            } 
            markAsValid(source, true);
        } 
        return true;
    }

    /**
     * Only FocusWidget sources are restyled, and any other source is ignored without error.
     */
    private static void markAsValid(Object source, boolean mandatory) {
        if (source instanceof FocusWidget) {
            ((FocusWidget)source).getElement().removeClassName("errmsg");
            if (mandatory) {
                ((FocusWidget)source).getElement().addClassName("mandatory");
            }
        }
    }
	
    /**
     * Besides adding "errmsg", this moves keyboard focus to the invalid widget so the user lands
     * on it.
     */
    private static void markAsInvalid(Object source, boolean mandatory) {
        if (source instanceof FocusWidget) {
            ((FocusWidget)source).setFocus(true);
            ((FocusWidget)source).getElement().addClassName("errmsg");
            if (mandatory) {
                ((FocusWidget)source).getElement().removeClassName("mandatory");
            }
        }
    }
	
}
