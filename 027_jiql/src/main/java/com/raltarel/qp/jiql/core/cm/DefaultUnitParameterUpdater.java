/*
 * Fills a unit parameter list with default entries for three named parameters, taken from agent
 * configuration properties. For each name, a new JiqlUnitParameterXml is appended only when the
 * list has no entry with that name and the property with prefix "unit.parameter." resolves to a
 * non-null value. Entries already in the list are never overwritten.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.List;

public class DefaultUnitParameterUpdater {

	/**
	 * Joined with a parameter name to form the property key; for example, "unit.parameter." plus
	 * "maxNetworkDelay" gives "unit.parameter.maxNetworkDelay".
	 */
	static String AGENT_CONF_PREFIX = "unit.parameter.";

	static String DWR_BATCH_SIZE = "dwrBatchSize";

	static String MAX_NETWORK_DELAY = "maxNetworkDelay";

	static String SERVER_LOGGING_ENABLED = "serverLoggingEnabled";

	public void addMissingDefaultUnitParameters(List<JiqlUnitParameterXml> parameters) {
		addParameterIfMissing(parameters, DWR_BATCH_SIZE, ParameterType.Integer);
		addParameterIfMissing(parameters, MAX_NETWORK_DELAY, ParameterType.Integer);
		addParameterIfMissing(parameters, SERVER_LOGGING_ENABLED, ParameterType.Boolean);
	}

	private void addParameterIfMissing(List<JiqlUnitParameterXml> parameters, String parameterName, ParameterType type) {
		if (parameterIsNotSetInList(parameters, parameterName) && parameterIsDefinedInAgentConfiguration(parameterName)) {
			addParameterToList(parameters, parameterName, type);
		}
	}

	void addParameterToList(List<JiqlUnitParameterXml> parameters, String parameterName, ParameterType type) {
		JiqlUnitParameterXml parameter = new JiqlUnitParameterXml();
		parameter.setType(type);
		parameter.setName(parameterName);
		// The value is the raw property string; the type only labels it, and nothing here checks
		// that it parses as an Integer or Boolean.
		parameter.setValue(getPropertyValueFromAgentConfiguration(parameterName));
		parameters.add(parameter);
	}

	private boolean parameterIsDefinedInAgentConfiguration(String parameterName) {
		return (getPropertyValueFromAgentConfiguration(parameterName) != null);
	}

	String getPropertyValueFromAgentConfiguration(String parameterName) {
		String agentConfParameterName = AGENT_CONF_PREFIX + parameterName;
		return PropertiesUtil.getProperty(agentConfParameterName, null);
	}

	private boolean parameterIsNotSetInList(List<JiqlUnitParameterXml> parameters, String parameterName) {
		for (JiqlUnitParameterXml parameter : parameters) {
			if (parameterMatches(parameterName, parameter)) {
				return false;
			}
		}
		return true;
	}

	private boolean parameterMatches(String parameterName, JiqlUnitParameterXml parameter) {
		// Null list elements are skipped instead of failing the name comparison.
		return parameter != null && parameterName.equals(parameter.getName());
	}
}
