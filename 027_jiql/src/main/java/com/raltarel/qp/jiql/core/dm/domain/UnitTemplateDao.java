/*
 * Adds lookup by name and a cleanup operation to the generic template DAO.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.Dao;

public interface UnitTemplateDao extends Dao<UnitTemplateJpa> {

    UnitTemplateJpa findUnitTemplateByName(String name);

    void cleanUp();
}
