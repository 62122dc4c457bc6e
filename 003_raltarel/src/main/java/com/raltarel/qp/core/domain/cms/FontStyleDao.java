/*
 * Local EJB contract for basic persistence of font style entities.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;

import javax.ejb.Local;

@Local
public interface FontStyleDao extends Dao<FontStyleJpa> {

}
