/*
 * Data access contract for service point session entities, using only the generic Dao operations.
 */
package com.raltarel.qp.jiql.core.domain.stat;

import com.raltarel.qp.core.domain.Dao;

public interface StatServicePointSessionDao extends Dao<StatServicePointSessionJpa> {

}
