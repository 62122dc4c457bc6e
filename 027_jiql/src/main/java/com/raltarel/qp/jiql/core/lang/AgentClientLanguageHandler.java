/*
 * Spring request handler interface that also hands out the system parameter cache the agent
 * language servlet reads.
 */
package com.raltarel.qp.jiql.core.lang;

import com.raltarel.qp.jiql.core.SystemParameterCache;

import org.springframework.web.HttpRequestHandler;

public interface AgentClientLanguageHandler extends HttpRequestHandler {

	public SystemParameterCache getSystemParameterCache();

}
