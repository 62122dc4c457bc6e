/*
 * Typed Dao for application module entities, adding nothing beyond inherited operations.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;

public interface QAgentApplicationModuleDao extends Dao<QAgentApplicationModuleJpa> {
}
