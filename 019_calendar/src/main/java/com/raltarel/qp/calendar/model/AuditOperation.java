/*
 * Three constants, CREATE, UPDATE and DELETE, with no fields or behavior.
 */
package com.raltarel.qp.calendar.model;

public enum AuditOperation {
	CREATE,UPDATE,DELETE;
}
