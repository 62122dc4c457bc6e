/*
 * Local EJB view of the generic Dao operations for delivered services.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public interface DeliveredServiceDao extends Dao<DeliveredServiceJpa> {
    
}
