/*
 * Local EJB contract for persisting branch license component entities through Dao.
 */
package com.raltarel.qp.sysadm.lic.domain;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public interface BranchLicenseComponentDao extends Dao<BranchLicenseComponentJpa> {



}
