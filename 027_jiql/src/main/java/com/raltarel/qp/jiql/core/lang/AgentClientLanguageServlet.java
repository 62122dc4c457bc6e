/*
 * Client language servlet that resolves system parameters through a cache borrowed from a Spring
 * bean. init runs the superclass init first, then looks up the handler bean named
 * agentClientLanguageHandler in the web application context and copies its cache reference.
 * getSystemParameter depends on that copy.
 */
package com.raltarel.qp.jiql.core.lang;

import com.raltarel.qp.core.lang.ClientLanguageServlet;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;

import java.util.Map;

import javax.servlet.ServletException;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AgentClientLanguageServlet extends ClientLanguageServlet {
	/**
	 * Null until init has fetched it, so getSystemParameter would throw NullPointerException if
	 * called before then.
	 */
	private SystemParameterCache systemParameterCache;
	private static String HANDLER_BEAN_NAME = "agentClientLanguageHandler";

	protected String getSystemParameter(String parameter)
			throws QException {	
		return systemParameterCache.getSystemParameterValue(parameter);
	}

	protected void populateExtraMessages(Map<String, String> translatedStrings) {
	}

	@Override
	public void init() throws ServletException {
		super.init();
		
		// getRequiredWebApplicationContext throws IllegalStateException when no root context is
		// registered, and getBean fails when the named bean is missing or has the wrong type.
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		AgentClientLanguageHandler requestHandler =  wac.getBean(HANDLER_BEAN_NAME, AgentClientLanguageHandler.class);
		this.systemParameterCache = requestHandler.getSystemParameterCache();
	}

}
