/*
 * Declares an empty public class with no fields or methods.
 */
package com.raltarel.qp.core.domain.aaa;

public class EntityMapper {
}
