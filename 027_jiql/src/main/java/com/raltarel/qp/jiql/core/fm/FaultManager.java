package com.raltarel.qp.jiql.core.fm;

import com.raltarel.qp.api.handlers.CommonManager;
import com.raltarel.qp.core.fm.FaultEvent;

/**
 * Manager that stores fault events. handleFaultManagerEvent returns false on any failure.
 */
public interface FaultManager extends CommonManager {


    /**
     * Stores the FM event
     * @param event
     */
    public Boolean handleFaultManagerEvent(FaultEvent event);
}
