/*
 * Data access contract for font style entities, adding nothing beyond the generic Dao.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;

public interface FontStyleDao extends Dao<FontStyleJpa> {

}
