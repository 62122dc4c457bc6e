/*
 * Local EJB data-access contract for component templates, offering only the generic Dao
 * operations.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public interface SurfaceComponentTemplateDao extends Dao<SurfaceComponentTemplate> {
 
}
