/*
 * Local EJB contract to create, update, read, list and delete global variables by name, alongside
 * the generic DAO operations.
 */
package com.raltarel.qp.core.domain.connectors;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface GlobalVariableDao extends Dao<GlobalVariableJpa> {

    void createGlobalVariable(String name, String value);

    void updateGlobalVariable(String name, String value);

    public GlobalVariable getGlobalVariable(String name) throws QException;

    List<GlobalVariable> getGlobalVariables();

    void deleteGlobalVariable(String name);

}
