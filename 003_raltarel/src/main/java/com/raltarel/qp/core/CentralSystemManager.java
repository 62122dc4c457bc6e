/*
 * Declares the local EJB view of the central system manager: it extends SystemManager with
 * operations on system parameters, their definitions, global variables and applications, plus raw
 * native SQL access. Callers in the same container obtain it through @Local injection. The
 * implementing bean passes parameter calls to a cache bean and persistence calls to DAOs.
 * getApplicationParametersByGroup repeats a parent declaration with the same signature.
 */
package com.raltarel.qp.core;

import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpa;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CentralSystemManager extends SystemManager {
    // High level api for global entities

    void createSystemParameterJpa(SystemParameterJpa systemParameter) throws QException;

    void createGlobalVariableJpa(GlobalVariableJpa globalVariable) throws QException;

    SystemParameterDefinitionJpa createSystemParameterDefinitionJpa(SystemParameterDefinitionJpa systemParameterDefinitionJpa) throws QException;

    SystemParameter getSystemParameter(Integer profileId, String key) throws QException;

    /**
     * Reads from the default agent profile; the bean returns null instead of throwing when the
     * parameter cannot be read.
     */
    String getSystemParameterValueForDefaultAgentProfile(String key);

    /**
     * The bean returns defaultValue when the parameter is absent, is not an integer, or lies
     * outside minValue..maxValue inclusive.
     */
    int getSystemParameterIntValue(String systemParameterName, int defaultValue, int minValue, int maxValue);

    SystemParameterDefinitionJpa getSystemParameterDefinition(String key) throws QException;

    boolean checkIfSystemParameterExists(Integer profileId, String key) throws QException;

    boolean checkIfSystemParameterDefinitionExists(Integer profileId, String key) throws QException;

    boolean checkIfSystemParameterExistsForDefaultAgentProfile(String key) throws QException;

    @Override
    List<SystemParameter> getApplicationParametersByGroup(String group) throws QException;

    void updateSystemParameter(SystemParameterJpa systemParameterJpa) throws QException;

    List<SystemParameterJpa> getSystemParameters(Integer agentProfileId) throws QException;

    void updateSystemParameterDefinitionJpa(SystemParameterDefinitionJpa systemParameterDefinitionJpa) throws QException;

    /**
     * Takes a complete native SQL string; no parameter binding is offered.
     */
    List runSelect(String query);

    /**
     * Returns the affected row count; the bean returns 0 when the statement fails.
     */
    int runUpdate(String query);

    ApplicationJpa updateApplication(ApplicationJpa application);

    /**
     * The bean computes the flag once and reuses it afterwards.
     */
    boolean isStatEnabled();

}
