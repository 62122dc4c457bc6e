/*
 * Serves GWT RPC calls that read and save system parameter definitions and values for agent
 * profiles, with storage handled by an injected SystemParameterManager. A read fetches
 * definitions, converts them to UI types and pairs them with the profile's visible values. The
 * default profile id gets every definition, and other profiles get only overridable ones. The
 * editing variant turns Boolean and Option definitions into Options with a "null" choice and
 * attaches the default profile's values. Saving runs SystemParameterValidationBean over the
 * submitted map and then writes it to the default profile id.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.ParameterRpc;
import com.raltarel.q.administration.shared.domain.param.ParameterDefinitionUI;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtExceptionUtil;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.SystemParameterDefinitionDto;
import com.raltarel.qp.sysadm.manager.SystemParameterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "parameterService", urlPatterns = { "/Administration/parameters" }) 
public class ParameterRpcServlet extends RemoteServiceServlet implements ParameterRpc {

	private static final long serialVersionUID = 1416476410985827328L;
	// Set only by the @EJB setter below, so every method that calls the manager needs container
	// injection to have happened first, or it fails with a NullPointerException.
	private SystemParameterManager systemParameterManager;
	private SystemParameterValidation systemParameterValidation;
	private static Logger log = LoggerFactory.getLogger(ParameterRpcServlet.class);
	
	public ParameterRpcServlet(){
		// Built directly rather than injected, so each servlet instance holds its own validator.
		systemParameterValidation = new SystemParameterValidationBean();
	}

	@Override
	public ParameterHolderUI getGlobalParameters() throws QGwtException {
		// Because the id equals the default profile id, getAgentProfileParameters also returns
		// non-overridable definitions here.
		return getAgentProfileParameters(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
	}
	
	@Override
	public ParameterHolderUI getAgentProfileParametersForEditing(Integer agentProfileId) throws QGwtException {
		ParameterHolderUI agentProfileParameters = getAgentProfileParameters(agentProfileId);
		for(ParameterDefinitionUI definitionItem : agentProfileParameters.getDefinitions()){
			// Boolean and Option definitions are both rewritten so the editor can offer an extra
			// choice that inherits from the default profile; other types keep their definitions
			// unchanged.
			if(definitionItem.getType().equals(ParameterDefinitionUI.ValueType.BOOLEAN) || definitionItem.getType().equals(ParameterDefinitionUI.ValueType.OPTION)){
				makeOptionAndResetDefault(definitionItem);
				continue;
			}
		}
		// This is a second manager call, made only after the profile's own values are loaded, so
		// the client holds both the profile's values and the defaults a "null" choice would
		// inherit.
		Map<String, String> defaultProfileValues = getDefaultParameterValues();
		agentProfileParameters.setDefaultProfileValues(defaultProfileValues);
		return agentProfileParameters;
	}
	/**
	 * Returns values for parameters from the default agent profile
	 * where key is parameter key and value is parameter value string
	 **/
	private Map<String, String> getDefaultParameterValues() throws QGwtException {
		try {
			return systemParameterManager.getVisibleParameterValues(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
		} catch (QException e) {
			// The client receives a QGwtException without the original QException's code or
			// parameters.
			throw new QGwtException();
		}
	}

	/**
	 * Turns a Boolean or Option parameter into an Option type with "null" as default
	 **/
	private void makeOptionAndResetDefault(ParameterDefinitionUI definitionItem) {
		// The order keeps the definition consistent: the validation gains a null alternative
		// before the default becomes "null", so the new default passes its own regex.
		definitionItem.setType(ParameterDefinitionUI.ValueType.OPTION);
		injectNullOptionInValidation(definitionItem);
		definitionItem.setDefaultValue("null");
	}

	/** 
	 * Injects "null" after first parenthesis.
	 * Expects Regexp validation in the form '^(true|false)$'
	 * This value is used to generate a dropdown menu so that the user can choose "Default" => "null"
	 * so it will actually inherit from the default profile
	 **/
	private void injectNullOptionInValidation(ParameterDefinitionUI definitionItem) {
		String validation = definitionItem.getValidation();
		// A validation that already contains "null" is left alone, so running this twice on the
		// same definition does not insert the alternative again.
		if(null != validation && !validation.contains("null") ){
			// The bounds require at least one character between "^(" and ")$"; "^()$" has four
			// characters and is rejected.
			if(validation.length() >= 5 && validation.startsWith("^(") && validation.endsWith(")$")){
				// For '^(true|false)$', substring(0, 2) is "^(" and the result is
				// '^(null|true|false)$'.
				String result = validation.substring(0, 2) + "null|" + validation.substring(2);
				definitionItem.setValidation(result);				
			} else {
				// Only logged: the caller still sets the type to OPTION and the default to "null"
				// even though the regex was not changed.
				log.error("Unexpected regexp for SystemParameter of type Boolean (" + definitionItem.getKey() + " : " + definitionItem.getValidation());
			}
		}
	}

	@Override
	public ParameterHolderUI getAgentProfileParameters(Integer agentProfileId) throws QGwtException {
		try {
			// A null id keeps overridableOnly true, so only the exact default profile id switches
			// to the full definition list.
			boolean overridableOnly = true;
			if(null != agentProfileId && agentProfileId.equals(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID)){
				overridableOnly = false;
			}
			List<SystemParameterDefinitionDto> definitionDtos = systemParameterManager.getParameterDefinitions(overridableOnly, true);
			List<ParameterDefinitionUI> definitions = transform(definitionDtos);
			Map<String, String> values = systemParameterManager.getVisibleParameterValues(agentProfileId);
			return new ParameterHolderUI(definitions, values);
		} catch (QException e) {
			throw new QGwtException();
		}
	}

	@Override
	public void saveGlobalParameters(Map<String, String> values) throws QGwtException {
		try{
			// Validation runs before the save, so any rejected value stops the write; a
			// QGwtException from the validator passes through this method unchanged.
			this.systemParameterValidation.validateParameters(values, systemParameterManager);
			systemParameterManager.saveParameterValues(values, QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
		} catch (QException e){
			// A QException is translated into a client message key derived from its code, keeping
			// its error code and parameters.
			throw new QGwtException(
					QGwtExceptionUtil.getErrorMessageKey(e.getQExceptionCode()
							.getCode()), e.getErrorCode(),
					e.getParameters());
		}
	}

	// Maps each DTO one-to-one and keeps the manager's order; an empty input gives an empty list.
	protected List<ParameterDefinitionUI> transform(List<SystemParameterDefinitionDto> dtos) {
		List<ParameterDefinitionUI> definitions = new ArrayList<ParameterDefinitionUI>();
		for (SystemParameterDefinitionDto dto : dtos) {
			ParameterDefinitionUI.ValueType valueType = getType(dto.getType());
			definitions.add(new ParameterDefinitionUI(dto.getKey(), dto.isOverride(), valueType, dto.getViewIndex(), dto.getDefaultValue(), dto.getValidation()));
		}
		return definitions;
	}
	
	protected ParameterDefinitionUI.ValueType getType(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType source) {
		// STRING is the fallback for every source type not matched below. A null source throws at
		// the first equals call.
		ParameterDefinitionUI.ValueType valueType = ParameterDefinitionUI.ValueType.STRING;
		if (source.equals(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType.BOOLEAN)) {
			valueType = ParameterDefinitionUI.ValueType.BOOLEAN;
		} else if (source.equals(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType.INTEGER)) {
			valueType = ParameterDefinitionUI.ValueType.INTEGER;
		} else if (source.equals(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType.OPTION)) {
			valueType = ParameterDefinitionUI.ValueType.OPTION;
		} else if (source.equals(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType.PASSWORD)) {
			valueType = ParameterDefinitionUI.ValueType.PASSWORD;
		} else if (source.equals(com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType.MULTI_OPTION)) {
			valueType = ParameterDefinitionUI.ValueType.MULTI_OPTION;
		}

		return valueType;
	}

	@EJB
	public void setSystemParameterManager(SystemParameterManager systemParameterManager) {
		this.systemParameterManager = systemParameterManager;
	}

}
