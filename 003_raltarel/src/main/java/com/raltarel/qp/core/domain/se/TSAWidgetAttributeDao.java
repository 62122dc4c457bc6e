package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Widget Attribute data access object
 *
 *
 */
@Local
public interface TSAWidgetAttributeDao extends Dao<TSAWidgetAttribute>{
   
    /**
     * Find out if required image is used by any widget
     * 
     * @param path -  path to image
     * @return true if any widget attribute value contains the path
     * @throws QException if the lookup fails
     */
    boolean isImageUsedByWidget(String path) throws QException;
}
