/*
 * Finds the persistence identifier of an entity object by reflection and returns it as a string.
 * Methods and then fields are searched across the object's class and each superclass for an
 * annotation whose string form equals a given constant, and an Id match is tried before an
 * EmbeddedId match. A matching method is invoked directly, whereas a matching field is read
 * through its getter, named by the get prefix plus the capitalised field name. Access and
 * invocation errors are logged at debug level and give null.
 */
package com.raltarel.qp.core.aaa.audit.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationHelper {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Annotations are matched by comparing their toString output with these strings, so a match
     * depends on that exact text, parentheses included.
     */
    public static final String PERSISTENCE_ID_ANNOTATION_NAME =
            "@javax.persistence.Id()";
    public static final String EMBEDDABLE_PERSISTENCE_ID_ANNOTATION_NAME =
            "@javax.persistence.EmbeddedId()";

    /**
     * EmbeddedId is searched only when the Id lookup gives null, so an Id member whose value is
     * null also falls through to the EmbeddedId search. The result is null when neither search
     * yields a value.
     */
    public String getIdFromMethodOrFieldWithAnnotation(Object object) {
        String value = getValue(object, PERSISTENCE_ID_ANNOTATION_NAME);

        if (value == null)
            value = getValue(object, EMBEDDABLE_PERSISTENCE_ID_ANNOTATION_NAME);

        return value;
    }

    /**
     * An annotated method found anywhere in the hierarchy wins over an annotated field, even over
     * a field declared on a subclass.
     */
    private String getValue(Object object, String annotationFullName) {
        String value = null;
        Method method = findMethodWithAnnotation(object, annotationFullName);
        if (method != null){
            value = getValueFromMethod(method, object);
        }else {
            Field field = findFieldWithAnnotation(object, annotationFullName);
            if (field != null){
                value = getValueFromField(field, object);
            }
        }
        return value;
    }

    /**
     * Walks from the runtime class up to Object, checking declared methods of every visibility,
     * and returns the first match, so a subclass declaration is found before one in a superclass.
     */
    public Method findMethodWithAnnotation(Object object, String annotationFullName) {

        Class<?> current = object.getClass();

        while (current != null) {

            Method[] methods = current.getDeclaredMethods();
            for (Method m : methods) {
                Annotation[] annotations = m.getAnnotations();
                if (annotations == null)
                    continue;
                for (Annotation a : annotations) {
                    if (a.toString().equals(annotationFullName))
                        return m;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Invokes the method with no arguments on the entity and returns toString of the result. A
     * null method, a null result, an inaccessible method or a method that throws all give null.
     */
    public String getValueFromMethod(Method method, Object entity) {

        String retValue = null;
        if (method != null) {
            try {
                Object returnValue = method.invoke(entity);
                if (returnValue != null)
                    retValue = returnValue.toString();
            } catch (IllegalAccessException e) {
                log.debug("Error when attempting to invoke method. Message: "
                        + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                log.debug(
                        "Error upon invocation of method. Message: "
                                + e.getMessage(), e);
            }
        }

        return retValue;
    }

    public Field findFieldWithAnnotation(Object object, String annotationFullName) {
        Class<?> current = object.getClass();
        while (current != null) {
            Field[] fields = current.getDeclaredFields();
            for (Field f : fields) {
                Annotation[] annotations = f.getAnnotations();
                if (annotations == null)
                    continue;
                for (Annotation a : annotations) {
                    if (a.toString().equals(annotationFullName))
                        return f;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Reads the field through its getter rather than directly. For example, a field named id leads
     * to a search for getId, and without such a getter the result is null.
     */
    public String getValueFromField(Field field, Object object) {
        String retId = null;

        if (field != null) {
            Method method = findMethodByName(object, "get" + StringUtils.capitalize(field.getName()));
            retId = getValueFromMethod(method, object);
        }

        return retId;
    }

    /**
     * Matches on name only and returns the first method with that name in the nearest class;
     * parameter types are not checked.
     */
    private Method findMethodByName(Object object, String methodName) {
        Class<?> current = object.getClass();

        while (current != null) {
            Method[] methods = current.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals(methodName))
                    return m;
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
