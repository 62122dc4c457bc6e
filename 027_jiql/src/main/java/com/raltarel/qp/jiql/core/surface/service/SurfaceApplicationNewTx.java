/*
 * Declares one lookup that returns the stored unit for a unit id given as a string.
 */
package com.raltarel.qp.jiql.core.surface.service;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

public interface SurfaceApplicationNewTx {
    UnitJpa getUnit(String unitId) throws QException;
}
