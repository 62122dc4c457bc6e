/*
 * Local DAO contract for FaultJpa entities, inheriting every operation from Dao.
 */
package com.raltarel.qp.core.domain.fm;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public interface FaultDao extends Dao<FaultJpa>
{

}
