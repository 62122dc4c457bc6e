/*
 * Local EJB contract for VerticalMessageDataHolder persistence, adding nothing to the inherited
 * generic Dao operations.
 */
package com.raltarel.qp.surfaceexplorer.dao;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;

import javax.ejb.Local;

@Local
public interface VerticalMessageDataHolderDao extends Dao<VerticalMessageDataHolder> {


}
