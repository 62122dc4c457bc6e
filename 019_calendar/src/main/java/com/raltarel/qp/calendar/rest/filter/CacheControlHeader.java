/*
 * Marks methods with a cache-control header value, kept at runtime so it can be read by
 * reflection.
 */
package com.raltarel.qp.calendar.rest.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface CacheControlHeader {
	
	String value();
	
}
