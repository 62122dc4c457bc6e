/*
 * Declares an empty class with no fields, methods or mapping annotations.
 */
package com.raltarel.qp.jiql.core.domain;

public class QAgentApplicationConfigVersionJpa {
}
