package com.raltarel.q.system.client.cfmprofile.util;

import com.raltarel.q.system.shared.domain.cfm.rules.RuleConditionUI;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionUtil {
	
	/**
	 * The closing brace keeps ":Queue}" from matching ":Queues}", so identifyType can test QUEUE
	 * first.
	 */
	private static final String TYPE_IDENTIFIER_QUEUE = ":Queue}";
	private static final String TYPE_IDENTIFIER_QUEUES = ":Queues}";
	private static final String TYPE_IDENTIFIER_ONE_SELECT = ":OneSelect[";
	private static final String TYPE_IDENTIFIER_MULTI_SELECT = ":MultiSelect[";
	/**
	 * The Time and Numeric markers have no terminator and match as prefixes.
	 */
	private static final String TYPE_IDENTIFIER_TIME = ":Time";
	private static final String TYPE_IDENTIFIER_NUMERIC = ":Numeric";

	/**
	 * Strips type and options from all parameters in a condition template:
	 * Example: ${queue:Queue} = ${queue}
	 */
	public static String stripTypeAllOptionsFromDescription(String templateDescription) {
		String[] array = descriptionToArray(templateDescription);
		for(String str : array) {
			// replace swaps every occurrence of the part. A part lacking ':' or '}' comes back
			// unchanged.
			templateDescription = templateDescription.replace(str, stripTypeAllOptionsFromParam(str,false));
		}
		return templateDescription;
	}

	/**
	 * Strips type and options from one parameter:
	 * Example: ${queue:Queue} = ${queue}
	 */
	public static String stripTypeAllOptionsFromParam(String param, boolean stripBrackets) {
		// Only the first ':' and the first '}' are used. "${n:OneSelect[a,b]}" becomes "${n}", or
		// "n" with stripBrackets.
		int startIndex = param.indexOf(":");
		int endIndex = param.indexOf("}");
		if(startIndex != -1 && endIndex != -1) {
			String toRemove = param.substring(startIndex, endIndex);
			param = param.replace(toRemove, "");
		}
		if(stripBrackets) {
			param = param.replace("${", "");
			param = param.replace("}", "");
		}
		return param;
	}

	/**
	 * Splits a description into an array of its plain text parts and its parameters, in order,
	 * where each parameter is prefixed with "${" and suffixed with "}"
	 */
	public static String[] descriptionToArray(String description) {
		String paramStart = "${";
		String paramEnd = "}";
		List<String> strings = new ArrayList<String>();
		// "Wait ${t:Numeric} min" gives "Wait ", "${t:Numeric}" and " min". Each "${" needs a
		// later "}" for the loop to advance.
		while (!description.isEmpty()) {
			if (description.contains(paramStart)) {
				if(description.startsWith(paramStart)) {
					int index = description.indexOf(paramEnd)+1;
					strings.add(description.substring(0, index));				
					description = description.substring(index);
				} else {
					int index = description.indexOf(paramStart);
					strings.add(description.substring(0, index));				
					description = description.substring(index);
				}
			} else {
				strings.add(description);
				description = "";
			}
		}
		return strings.toArray(new String[strings.size()]);
	}

	/**
	 * Creates an array of OneSelect or MultiSelect options from one parameter
	 */
	public static String[] paramOptionsToArray(String param) {
		// "${c:OneSelect[a,b]}" gives "a" and "b". Options are split on "," and not trimmed.
		int startIndex = param.indexOf("[") + 1;
		int endIndex = param.indexOf("]");
		String optionString = param.substring(startIndex, endIndex);
		return optionString.split(",");
	}

	/**
	 * Identifies the type of the parameter, returns a ConditionValueType object
	 */
	public static ConditionValueType identifyType(String conditionParam) {
		
		// Markers are checked in this order, so a parameter gets the first type whose marker it
		// contains.
		if(conditionParam.contains(TYPE_IDENTIFIER_QUEUE)) {
			return ConditionValueType.QUEUE;
		} else if(conditionParam.contains(TYPE_IDENTIFIER_QUEUES)) {
			return ConditionValueType.QUEUES;
		} else if (conditionParam.contains(TYPE_IDENTIFIER_ONE_SELECT)) {
			return ConditionValueType.ONE_SELECT;
		} else if(conditionParam.contains(TYPE_IDENTIFIER_MULTI_SELECT)){
			return ConditionValueType.MULTI_SELECT;
		} else if(conditionParam.contains(TYPE_IDENTIFIER_TIME)){
			return ConditionValueType.TIME;
		} else if(conditionParam.contains(TYPE_IDENTIFIER_NUMERIC)){
			return ConditionValueType.NUMERIC;
		} else {
			return ConditionValueType.TEXT;
		}
	}

	/**
	 * If the name of a queue was changed, update the condition values
	 * that use the queue.
	 */
	public static void updateQueueNameInConditionValues(String templateDescription, RuleConditionUI condition,
			String oldName, String newName) {
		if(templateDescription.contains(TYPE_IDENTIFIER_QUEUE) || templateDescription.contains(TYPE_IDENTIFIER_QUEUES)) { 
			String[] allText = descriptionToArray(templateDescription);
			for(String str : allText) {
				if(str.contains(TYPE_IDENTIFIER_QUEUE) || str.contains(TYPE_IDENTIFIER_QUEUES)) {
					String param = stripTypeAllOptionsFromParam(str, true);
					// The condition must hold a value for every queue parameter of the template,
					// keyed by the bare parameter name.
					String valueString = condition.getValues().get(param);
					String [] valueArray = valueString.split(",");
					int index = 0;
					for(String value : valueArray) {
						// Entries are compared trimmed and keep their surrounding spaces: renaming
						// "B" to "C" in "A, B" gives "A, C".
						if(value.trim().equals(oldName.trim())) {
							valueArray[index] = value.replace(value.trim(), newName);
						}
						index++;
					}
					valueString = "";
					index = 0;
					for(String value : valueArray) {
						valueString += value;
						index++;
						if(index < valueArray.length) {
							valueString += ",";
						}
					}
					condition.getValues().put(param, valueString);
				}
			}
		}
	}

}
