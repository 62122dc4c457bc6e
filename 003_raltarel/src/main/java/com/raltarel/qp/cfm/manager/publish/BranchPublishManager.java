/*
 * Local EJB contract for branch publishing. Its handlers react to events about a branch being
 * published, deleted, deployed, failing or having its configuration retrieved. Its command methods
 * return branch XML wrapped in a QPResult.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface BranchPublishManager {

    public void handleEvtBranchPublish(Event evt) throws QException;

    public void handleEvtBranchDelete(Event evt) throws QException;

    public void handleEvtBranchDeployed(Event evt) throws QException;

    public QPResult handleCmdBranchesGet(Command cmd) throws QException;

    public QPResult handleCmdBranchGet(Command cmd) throws QException;

    public QPResult handleCmdBranchGetInfo(Command cmd) throws QException;

    public void handleEvtBranchPublishFail(Event evt);

    public void handleEvtBranchConfigRetrieved(Event evt);
}
