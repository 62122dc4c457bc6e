/*
 * the four kinds of node a ScheduleItem can be marked with.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

public enum ScheduleNodeType {
	EMPTY, START, CONTINUE, END
}
