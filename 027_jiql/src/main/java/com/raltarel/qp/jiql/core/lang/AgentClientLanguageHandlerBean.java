/*
 * Spring bean that carries an injected system parameter cache and exposes it through the handler
 * interface, so the language servlet can reach it by bean lookup.
 */
package com.raltarel.qp.jiql.core.lang;

import com.raltarel.qp.jiql.core.SystemParameterCache;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentClientLanguageHandlerBean implements AgentClientLanguageHandler {

	private SystemParameterCache systemParameterCache;
	
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	@Override
	public SystemParameterCache getSystemParameterCache() {
		return this.systemParameterCache;
	}
	
	/**
	 * The servlet copies this reference once in its init, so replacing the cache after that does
	 * not change what the servlet uses.
	 */
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}
}
