/*
 * Declares lookups of branch unit identifiers by branch and unit type, optionally narrowed by the
 * branch's equipment profile, plus a name lookup by identifier id.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface BranchUnitIdentifierDao extends Dao<BranchUnitIdentifierJpa> {

    List<BranchUnitIdentifierJpa> getIdentifiers(Integer branchId, UnitType unitType) throws QException;

    List<BranchUnitIdentifierJpa> getIdentifiersByBranchEquipmentProfileAndType(Integer branchId, Integer equipmentProfileId, UnitType unitType) throws QException;

    String getNameById(Integer id) throws QException;

}
