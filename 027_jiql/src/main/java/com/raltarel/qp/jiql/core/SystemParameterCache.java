/*
 * Declares the agent's system parameter store: lookups by key or by group, create, update and
 * delete of single parameters, and clearCache to drop what is held in memory.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;

import java.util.Set;

public interface SystemParameterCache {

    public void clearCache();

    public QAgentSystemParameterJpa getSystemParameter(String key) throws QException;

    public String getSystemParameterValue(String paramName) throws QException;

    /**
     * Returns defaultValue when the name is not found and, unlike the one-argument form, declares
     * no checked exception.
     */
    public String getSystemParameterValue(String paramName, String defaultValue);

    public Set<QAgentSystemParameterJpa> getSystemParametersByGroup(String group) throws QException;

    public void create(QAgentSystemParameterJpa systemParameter) throws QException;

    public void update(QAgentSystemParameterJpa systemParameterJpa) throws QException;

    public void delete(QAgentSystemParameterJpa systemParameterJpa) throws QException;
}
