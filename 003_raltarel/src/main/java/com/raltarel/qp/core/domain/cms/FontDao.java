package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * Font queries used by FontConverterBean. Family names are unique in cms_font, so
 * findFontByFontFamily matches at most one row.
 */
@Local
public interface FontDao extends Dao<FontJpa> {

	/**
	 * Finds the font by font family.
	 * @param fontFamily The font family name.
	 * @return Returns the found font for input param fontFamily
	 */
	FontJpa findFontByFontFamily(String fontFamily) throws QException;

    /**
     * Returns a list of package names that use the font with given fontFamily.
     * <p>
     * When being used, return names like: <i><code>InterAction/test_mini</code></i>
     * An empty list is returned when no package uses this font.
     *
     * @param fontFamily the font family name.
     */
	List<String> isFontUsedBySurfaceApplication(String fontFamily) throws QException;
}
