/*
 * Contract of the branch configuration manager, which also handles commands and listens to events.
 * BranchPublishTask drives a publish through startBranchPublish, sendBranchDeployed and
 * commitResetCFMAndClearDeviceCaches, in that order.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.xml.qagent.v2.ConfigurationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.domain.BranchConfigJpa;

import java.util.Map;

public interface ConfigurationManager extends CommandHandler, EventListener {

    BranchConfigJpa getBranchConfig(Integer branchId) throws QException;

    CfmResult saveBranchConfiguration(String configxml, Integer version) throws QException;

    /**
     * BranchPublishTask calls this after the publish transaction with the task's branch id and
     * version, and logs any QException it throws.
     */
    void sendBranchDeployed(Integer branchId, Integer version) throws QException;

    CfmResult resetCFM(Integer branchId, boolean notifyMICache, EndType endType) throws QException;

    void evictRuntimeCaches(Integer branchId, Throwable t);

    void evictRuntimeCaches(Integer branchId);
    
    /**
     * Declares no checked exception; BranchPublishTask still catches and logs any Throwable from
     * it.
     */
    void commitResetCFMAndClearDeviceCaches(Integer branchId);
    
    void syncWidgets();

    void syncAllCfmMedia(ConfigurationXmlV2 config) throws QException;
    
    /**
     * BranchPublishTask passes the publish version, and passes either map as null when
     * it is missing or unparsable; no checked exception is declared.
     */
    CfmResult startBranchPublish(Integer branchId, Integer version, Map<String, String> configurationTimeStamps, Map<String, String> widgetVersions);
}
