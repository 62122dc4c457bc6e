package com.raltarel.qp.jiql.core.surface.domain;

import com.raltarel.qp.core.domain.Dao;

/**
 * Extended interface from Dao.
 */
public interface WidgetAttributeDao extends Dao<JiqlWidgetAttributeJpa> {


}
