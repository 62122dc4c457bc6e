/*
 * Contract for views that can show a set of bean validation constraint violations to the user.
 */
package com.raltarel.qp.common.client.validation;

import java.util.Set;

import javax.validation.ConstraintViolation;

public interface HasValidationErrors {

    <T> void displayValidationErrors(Set<ConstraintViolation<T>> violations);

}
