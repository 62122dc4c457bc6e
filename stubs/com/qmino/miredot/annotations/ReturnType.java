package com.qmino.miredot.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the MireDot documentation annotation (no Maven Central artifact): names the type a
 * REST method returns, for documentation only.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ReturnType {
    String value();
}
