package com.raltarel.qp.jiql.core.domain.cfm;

/**
 * Indexes to be used in full visit search
 *
 */
public class FullVisitQueryIndexes {
	/**
	 * Positions in each result row; they must follow the select order.
	 */
	static final int VISIT = 0;
    static final int ENTER_QUEUE_TIME = 1;
}
