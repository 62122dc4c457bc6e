/*
 * Local EJB contract with two kinds of handler: event handlers take an Event and return nothing,
 * while command handlers take a Command and return a result. Every method may throw QException.
 */
package com.raltarel.qp.core.aaa.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * As a local view, callers in the same application reach the container-managed bean through this
 * interface.
 */
@Local
public interface UserPublishManager {
	void handleEvtUserUpdate(Event event) throws QException;

	void handleEvtUserDelete(Event event) throws QException;

	void handleEvtUserPublish(Event event) throws QException;

	void handleEvtSystemUserPublish(Event event) throws QException;

	QPResult handleCmdUsersGet(Command command) throws QException;

	QPResult handleCmdUserGet(Command command) throws QException;

	QPResult handleCmdSystemUsersGet(Command command) throws QException;

	QPResult handleCmdAgentUsersGet(Command command) throws QException;

	/**
	 * Unlike the other command handlers, this one returns a plain Result rather than a QPResult.
	 */
	Result handleCmdGetLdapMappings(Command command) throws QException;

	void handleEvtLdapMappingUpdate(Event event) throws QException;

	void handleEvtParameterUpdate(Event event) throws QException;

	void handleEvtBranchHierarchyUpdate(Event event) throws QException;
}
