/*
 * Local EJB DAO contract for unit parameters: all parameters held by global units, or those of one
 * profile unit or one branch unit chosen by id.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface UnitParameterDao extends Dao<UnitParameterJpa> {

    public List<UnitParameterJpa> getUnitParametersGlobalUnit() throws QException;

    public List<UnitParameterJpa> getUnitParametersProfileUnit(Integer profileUnitId) throws QException;

    public List<UnitParameterJpa> getUnitParametersBranchUnit(Integer branchUnitId) throws QException;
}
