/*
 * Declares the GWT RPC contract at "parameters" for reading global parameters and agent-profile
 * parameters, and for saving global parameters. Reads return a ParameterHolderUI, while saves send
 * plain string-to-string maps.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.Map;

@RemoteServiceRelativePath("parameters")
public interface ParameterRpc extends RemoteService {
	ParameterHolderUI getGlobalParameters() throws QGwtException;

	ParameterHolderUI getAgentProfileParameters(Integer agentProfileId) throws QGwtException;

	/**
	 * Has the same signature as getAgentProfileParameters but is a separate server method, so the
	 * two may return different holders for one id.
	 */
	ParameterHolderUI getAgentProfileParametersForEditing(Integer agentProfileId) throws QGwtException;

	void saveGlobalParameters(Map<String, String> parameters) throws QGwtException;
}
