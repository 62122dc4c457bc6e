/*
 * Dao for system parameter entities, adding a lookup of parameters by group.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface QAgentSystemParameterDao extends Dao<QAgentSystemParameterJpa> {
    List<QAgentSystemParameterJpa> findByGroup(String group) throws QException;
}
