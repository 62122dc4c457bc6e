/*
 * Client-side helpers around one bean validation factory: validating whole beans, single
 * properties or raw values, turning violations into translated text, and checking a list of unit
 * parameters before they are written. Property and value validation catch exceptions from the
 * validator, log them with GWT.log and return an empty set instead. violationToString passes Size
 * limits as message arguments so translations can show them. Parameter checks collect translated
 * error strings that name the unit and the parameter label.
 */
package com.raltarel.qp.common.client.validation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.regexp.shared.RegExp;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.constraints.Size;
import javax.validation.metadata.ConstraintDescriptor;

public class ValidationUtil {

    /**
     * Built once when the class loads from the default provider, and every method asks it for a
     * fresh Validator.
     */
    private static ValidatorFactory validatorFactory = Validation.byDefaultProvider().configure().buildValidatorFactory();

    public static <T> Set<ConstraintViolation<T>> validate(T t){
        Validator validator = validatorFactory.getValidator();
        return validator.validate(t);
    }

    /**
     * When the validator throws a NullPointerException, an IllegalArgumentException or any other
     * Exception, the method logs it and returns the empty set created beforehand. The log text
     * treats each case as a property or class without constraints.
     */
    public static <T> Set<ConstraintViolation<T>> validateProperty(T t, String propertyName) {
        Validator validator = validatorFactory.getValidator();
        Set<ConstraintViolation<T>> violations = new HashSet<ConstraintViolation<T>>();
        try {
            violations = validator.validateProperty(t, propertyName);

        }  catch (NullPointerException e) {
            GWT.log("property \""+propertyName+"\" in the class \"" + t.getClass().getName() + "\" was validated, but do not have any constraints");
        } catch (IllegalArgumentException e) {
            GWT.log("Class \""+ t.getClass().getName() +"\" was validated but no constraints was set on the class");
        } catch (Exception e) {
            GWT.log("Runtime "+"    property \""+propertyName+"\" in the class \"" + t.getClass().getName() + "\" was validated, but do not have any constraints");
        }
        return violations;
    }
    
    /**
     * Checks a String as if it were assigned to propertyName of beanType, without needing an
     * instance, and handles failures the same way as validateProperty.
     */
    public static <T> Set<ConstraintViolation<T>> validateValue(Class<T> beanType, String propertyName, String value) {
        Validator validator = validatorFactory.getValidator();
        Set<ConstraintViolation<T>> violations = new HashSet<ConstraintViolation<T>>();
        try {
            violations = validator.validateValue(beanType, propertyName, value);

        }  catch (NullPointerException e) {
            GWT.log("property \""+propertyName+"\" in the class \"" + beanType.getName() + "\" was validated, but do not have any constraints");
        } catch (IllegalArgumentException e) {
            GWT.log("Class \""+ beanType.getName() +"\" was validated but no constraints was set on the class");
        } catch (Exception e) {
            GWT.log("Runtime "+"    property \""+propertyName+"\" in the class \"" + beanType.getName() + "\" was validated, but do not have any constraints");
        }
        return violations;
    }

    /**
     * The violation message is used as a translation key. For a Size constraint with min 2 and max
     * 10 the arguments are "2" then "10", in that order, and any other constraint type passes no
     * arguments.
     */
    public static <T> String violationToString(ConstraintViolation<T> violation, QLanguage language) {
        final String translatedMessage;
        final ConstraintDescriptor<? extends Annotation> descriptor = violation.getConstraintDescriptor();
        final Map<String, Object> violationAttributes = descriptor.getAttributes();
        final List<String> arguments = new ArrayList<>();
        final Annotation violatedAnnotation = descriptor.getAnnotation();
        if(violatedAnnotation.annotationType().equals(Size.class)) {
            addConstraintAttributeValue(violationAttributes, "min", arguments);
            addConstraintAttributeValue(violationAttributes, "max", arguments);
        }
        translatedMessage = language.get(violation.getMessage(),
                arguments.toArray(new String[arguments.size()]));
        return translatedMessage;
    }

    /**
     * Appends the attribute's toString value. A null map, a null name or a missing attribute adds
     * nothing, which shifts any later arguments one place left.
     */
    private static void addConstraintAttributeValue(Map<String, Object> constraintAttributes, String constraintAttributeName, List<String> translationArguments) {
        if((constraintAttributes != null) && (constraintAttributeName != null)) {
            final Object tmpVal = constraintAttributes.get(constraintAttributeName);
            if(tmpVal != null) {
                translationArguments.add(tmpVal.toString());
            }
        }
    }

    /**
     * Errors are gathered in a HashSet, so identical messages collapse into one and their order is
     * not kept. An empty parameter list returns an empty collection, and level is used as the
     * write level for each parameter.
     */
    public static Collection<String> validateParameters(String unitName, List<UnitParameterUI> unitParameters, QLanguage language,
                                                        String level) {
        Collection<String> errors = new HashSet<String>();
        for (UnitParameterUI param : unitParameters) {
            validateUnitParameter(unitName, param, errors, language, level);
        }
        return errors;
    }

    private static void validateUnitParameter(String unitName, UnitParameterUI param, Collection<String> errors,
                                              QLanguage language, String writeLevel) {
        if (!param.isWriteAllowed(writeLevel)) {
            // parameters that may not be written at this level are not validated
            return;
        }
        // A null or blank regexp skips the pattern check, and a pattern failure and a mandatory
        // failure can both be reported for one parameter.
        if ((param.getRegexp() != null) && (param.getRegexp().trim().length() > 0)) {
            RegExp re = RegExp.compile(param.getRegexp());
            if (!re.test(param.getValue())) {
                errors.add(language.get("error.unit.type.param.invalid", unitName, param.getLabel()));
            }
        }
        // getValue must be non-null here because it is trimmed. A "-1" placeholder fails for every
        // type, and an empty value fails for multi-select lists. Otherwise a blank value only
        // fails for text-like types, so an empty String parameter is reported.
        if (param.isMandatory()) {
            if (param.getValue().trim().equals("-1") || (param.getValue().trim().length() == 0 && param.isMultiSelect())) {
                errors.add(language.get("error.unit.type.param.required", unitName, param.getLabel()));
            } else if (isRenderedAsTextField(param)) {
                if (param.getValue().trim().equals("")) {
                    errors.add(language.get("error.unit.type.param.required", unitName, param.getLabel()));
                }
            }
        }
    }

    /**
     * Lists the String, UnitId, UnitName, Integer and Double types, the only ones whose blank
     * value counts as missing.
     */
    private static boolean isRenderedAsTextField(UnitParameterUI param) {
        return param.getParameterType() == UnitParameterType.String || param.getParameterType() == UnitParameterType.UnitId
                || param.getParameterType() == UnitParameterType.UnitName || param.getParameterType() == UnitParameterType.Integer
                || param.getParameterType() == UnitParameterType.Double;
    }

}
