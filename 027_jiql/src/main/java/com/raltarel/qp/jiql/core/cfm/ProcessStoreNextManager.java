/*
 * Contract for processing one branch's store-next list at a given event time, returning the
 * resulting CfmResult.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.jiql.core.util.EventTime;

public interface ProcessStoreNextManager {

    CfmResult processStoreNextList(EventTime eventTime, Integer branchId);

}
