/*
 * Looks up a named parameter on a JiqlUnitXml unit, with a fallback default.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;

import java.util.List;

public class ParameterUtil {


	public static final String getParameter(JiqlUnitXml jiqlUnitXml, String parameterName, String defaultValue) {
		
		List<JiqlUnitParameterXml> list = jiqlUnitXml.getParameters();
		for(JiqlUnitParameterXml jiqlUnitParameterXml:list){
			// Names are matched ignoring case and the first match wins. Its value is returned even
			// if null, and defaultValue comes only when no name matches or the list is empty.
			if(jiqlUnitParameterXml.getName().equalsIgnoreCase(parameterName))
				return jiqlUnitParameterXml.getValue();
		}
		return defaultValue;
	}
}
