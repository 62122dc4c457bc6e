package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.Dao;

/**
 * DAO that handles {@link Permission}
 */
public interface PermissionDao extends Dao<PermissionJpa> {
}
