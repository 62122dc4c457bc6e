/*
 * Finds a font by family name while accepting either quote style, then loads its styles before
 * returning it. Every runtime failure reaches the caller as a QException.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class FontJpaDao extends JpaDao<FontJpa> implements FontDao {

    @PersistenceContext(unitName="qp_agent")
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }


	@Override
	public FontJpa findFontByFontFamily(String fontFamily) throws QException {
		try {
			// Only one kind of quote is swapped: single quotes become double if any are present,
			// otherwise double quotes become single. For example 'Open Sans' is also tried as
			// "Open Sans".
			String fontFamilyReplacedQuotes = fontFamily; 
			if (fontFamily.contains("'")) {
				fontFamilyReplacedQuotes = fontFamily.replaceAll("'", "\"");
			} else if (fontFamily.contains("\"")) {
				fontFamilyReplacedQuotes = fontFamily.replaceAll("\"", "'");
			} 
			TypedQuery<FontJpa> q = entityManager.createQuery("SELECT font FROM FontJpa font WHERE font.fontFamily = :fontFamily or font.fontFamily = :fontFamilyQuotes", FontJpa.class);
			q.setParameter("fontFamily", fontFamily);
			q.setParameter("fontFamilyQuotes", fontFamilyReplacedQuotes);
			// Throws when no font or more than one font matches; both cases fall into the catch
			// and are wrapped.
			FontJpa font = q.getSingleResult();
			// Calling size forces the style collection to load while the entity manager can still
			// do so.
			font.getFontStyles().size();
			font.getFontStyles();
			return font;
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(
					e,
					new String[] { FontJpa.class.toString()});
		}
	}
}
