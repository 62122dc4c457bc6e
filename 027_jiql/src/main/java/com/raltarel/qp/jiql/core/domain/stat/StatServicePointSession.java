/*
 * Read-only view exposing just the integer id of a service point session.
 */
package com.raltarel.qp.jiql.core.domain.stat;

public interface StatServicePointSession {
	public Integer getId();
}
