/*
 * Holds the same three settings as Jackson's JsonIdentityInfo (id property name, id generator and
 * scope) on a distinct annotation type. Jackson's standard introspector looks only for its own
 * annotation types, so identity handling declared here takes effect only where an introspector
 * reads this type. The @JacksonAnnotation marker tags it as a Jackson annotation.
 */
package com.raltarel.qp.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.fasterxml.jackson.annotation.JacksonAnnotation;
import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * Object identity for audit JSON only, read by QPAuditJacksonAnnotationIntrospector.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface QPAuditJsonIdentityInfo {

    // Name of the JSON property that carries the object id, with the same default as Jackson's own
    // annotation.
    String property() default "@id";

    // Has no default, so every use must name a generator class.
    Class<? extends ObjectIdGenerator<?>> generator();

    // Object.class is the same default scope as in Jackson's own annotation.
    Class<?> scope() default Object.class;
}
