/*
 * Manager contract that adds fault-event handling to CommonManager and reports the outcome as a
 * Boolean.
 */
package com.raltarel.qp.core.domain.fm;

import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.core.fm.FaultEvent;

public interface FaultManager extends CommonManager
{
    Boolean handleFaultManagerEvent(FaultEvent event);
}
