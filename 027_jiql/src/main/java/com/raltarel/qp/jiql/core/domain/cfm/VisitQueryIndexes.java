/*
 * Fixed positions of values in a visit query result row, from queue id at 0 to appointment start
 * time at 10, so row arrays can be indexed by name.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public class VisitQueryIndexes {
    final static int QUEUE_ID = 0;
    final static int ID = 1;
	final static int PREVIOUS_QUEUE_ELEMENT_ID = 2;
	final static int NEXT_QUEUE_ELEMENT_ID = 3;
    final static int ELEMENT_ID = 4;
    final static int ENTER_QUEUE_TIME = 5;
    final static int QUEUE_ORIG_ID = 6;
    final static int TICKET_ID = 7;
    final static int PARAMETER = 8;
    final static int APPOINTMENT_ID = 9;
    final static int APPOINTMENT_START_TIME = 10;
}
