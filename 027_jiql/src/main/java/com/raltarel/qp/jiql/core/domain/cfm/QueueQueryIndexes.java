/*
 * Column positions in each row of the branch queue-info native query, which createQPQueueList
 * reads by index.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public class QueueQueryIndexes {

	static final int ID = 0;
	static final int SIZE = 1;
	static final int ENTER_QUEUE_TIME = 2;
	static final int VISIT_CREATE_TIME = 3;
	static final int TEMPLATE_NAME = 4;
	static final int TEMPLATE_SERVICE_LEVEL = 5;
	static final int TEMPLATE_ID = 6;
	static final int TEMPLATE_ORIG_ID = 7;
	static final int TYPE = 8;
}
