/*
 * Declares lookup of a single font entity by its font-family string, failing with QException.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

public interface FontDao extends Dao<FontJpa> {

	FontJpa findFontByFontFamily(String fontFamily) throws QException;

}
