/*
 * Two constants, APPOINTMENT and BLOCK, with no fields or behavior.
 */
package com.raltarel.qp.calendar.model;

public enum AuditEntity {

	APPOINTMENT, BLOCK;
}
