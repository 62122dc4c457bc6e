/*
 * Kinds of value a condition template parameter is classified into.
 */
package com.raltarel.q.system.client.cfmprofile.util;

public enum ConditionValueType {
	QUEUE,
	QUEUES,
	ONE_SELECT,
	MULTI_SELECT,
	TIME,
	NUMERIC,
	TEXT
}
