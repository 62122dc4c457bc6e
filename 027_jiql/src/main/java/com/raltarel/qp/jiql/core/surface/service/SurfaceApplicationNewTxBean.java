/*
 * Implements the unit lookup by passing the id straight to an injected UnitManager, adding no
 * logic of its own.
 */
package com.raltarel.qp.jiql.core.surface.service;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

import org.springframework.beans.factory.annotation.Autowired;

public class SurfaceApplicationNewTxBean implements SurfaceApplicationNewTx {

    /**
     * Stays null until Spring calls the setter, so setUnitManager must run before getUnit is used.
     */
    private UnitManager unitManager;

    @Autowired
    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    @Override
    public UnitJpa getUnit(final String unitId) throws QException {
        // Any QException raised by the manager propagates unchanged to the caller.
        return unitManager.getUnitByIdString(unitId);
    }
}
