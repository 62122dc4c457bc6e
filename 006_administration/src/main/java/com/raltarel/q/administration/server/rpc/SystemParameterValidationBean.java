/*
 * Checks submitted parameter values against the regexes stored in their definitions before they
 * are saved. It loads definitions from the manager, keeps those whose keys were submitted, and
 * then walks the submitted keys. A key is skipped when it has no fetched definition, when its type
 * is MULTI_OPTION, or when its regex is null, empty or the text "null". The first value that fails
 * its regex throws a QGwtException, so later keys are not checked.
 */
package com.raltarel.q.administration.server.rpc;

import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.SystemParameterDefinitionDto;
import com.raltarel.qp.sysadm.manager.SystemParameterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemParameterValidationBean implements SystemParameterValidation {
	
	@Override
	public void validateParameters(Map<String, String> parameters, SystemParameterManager systemParameterManager) throws QGwtException, QException{
		Set<String> parameterKeys = parameters.keySet();
		Map<String, SystemParameterDefinitionDto> parameterDefinitions = getParameterDefinitions(parameterKeys, systemParameterManager);
		for (String parameterKeyItem : parameterKeys){
			// Submitted keys with no definition in the fetched list are accepted without any
			// check.
			if(!parameterDefinitions.containsKey(parameterKeyItem)){
				continue;
			}
			SystemParameterDefinitionDto parameterDto = parameterDefinitions.get(parameterKeyItem);
			if(isParameterTypeWithoutValidation(parameterDto.getType())){
				continue;
			}
			String validationExpression = parameterDto.getValidation();
			String value = parameters.get(parameterKeyItem);
			if(isSane(validationExpression)){
				// String.matches must match the whole value. For example, "yes" against
				// '^(true|false)$' throws with parameters {"yes", key}.
				if(!value.matches(validationExpression)){
					throw new QGwtException("error.invalidParameterValue",0,new String[]{value,parameterKeyItem});	
				}
			}

		}

	}

	private boolean isSane(String regex) {
		// The literal text "null" counts as no regex, in the same way as a null or empty string.
		return (null != regex && regex.length() > 0 && !regex.equals("null"));
	}
	
	private Map<String, SystemParameterDefinitionDto> getParameterDefinitions(Set<String> parameterKeys, SystemParameterManager systemParameterManager) throws QException {
		// Only definitions whose keys appear in the submitted set are kept, so the lookup map
		// never holds more entries than there are submitted keys.
		List<SystemParameterDefinitionDto> parameterDefinitions = systemParameterManager.getParameterDefinitions(true, false);
		Map<String, SystemParameterDefinitionDto> result = new HashMap<String, SystemParameterDefinitionDto>();
		for(SystemParameterDefinitionDto parameterItem : parameterDefinitions){
			String parameterKey = parameterItem.getKey();
			if(parameterKeys.contains(parameterKey)){
				result.put(parameterKey, parameterItem);
			}
		}
		return result;
	}


	
	private boolean isParameterTypeWithoutValidation(SystemParameterDefinitionJpa.ValueType valueType){
		return getParameterTypesWithoutValidation().contains(valueType);
	}
	
	private Set<SystemParameterDefinitionJpa.ValueType> getParameterTypesWithoutValidation(){
		// A new set is built on every check; MULTI_OPTION is its only member.
		Set<SystemParameterDefinitionJpa.ValueType> types = new HashSet<SystemParameterDefinitionJpa.ValueType>();
		types.add(SystemParameterDefinitionJpa.ValueType.MULTI_OPTION);
		return types;
	}

}
