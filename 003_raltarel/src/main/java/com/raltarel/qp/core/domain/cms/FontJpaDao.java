/*
 * Finds a stored font by its CSS family and lists the surface applications whose HTML mentions a
 * family, through the entity manager injected for the central unit. Lookup failures are wrapped by
 * the shared exception utility; usage-check failures are reported as E10004.
 */
package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class FontJpaDao extends JpaDao<FontJpa> implements FontDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }

    @Override
    public FontJpa findFontByFontFamily(String fontFamily) throws QException {
        try {
            // Builds the family with its quotes swapped so either spelling matches, e.g.
            // 'Trebuchet MS', serif also finds "Trebuchet MS", serif; when both quote kinds occur
            // only single quotes are swapped.
            String fontFamilyReplacedQuotes = fontFamily;
            if (fontFamily.contains("'")) {
                fontFamilyReplacedQuotes = fontFamily.replaceAll("'", "\"");
            } else if (fontFamily.contains("\"")) {
                fontFamilyReplacedQuotes = fontFamily.replaceAll("\"", "'");
            }
            TypedQuery<FontJpa> q = entityManager.createQuery("SELECT font FROM FontJpa font WHERE font.fontFamily = :fontFamily or font.fontFamily = :fontFamilyQuotes",
                    FontJpa.class);
            q.setParameter("fontFamily", fontFamily);
            q.setParameter("fontFamilyQuotes", fontFamilyReplacedQuotes);
            // No match, several matches or a null family all throw runtime exceptions, which the
            // catch below wraps.
            FontJpa font = q.getSingleResult();
            // Reading the size loads the style collection while the entity is still managed, so
            // callers can use it after return.
            font.getFontStyles().size();
            font.getFontStyles();
            return font;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e, FontJpa.class.toString());
        }
    }

    @Override
    public List<String> isFontUsedBySurfaceApplication(String fontFamily) throws QException {
        try {
            // Use workaround in case the font family contains % or _
            fontFamily = fontFamily.replace("!", "!!"); // This needs to be done first!
            fontFamily = fontFamily.replace("%", "!%");
            fontFamily = fontFamily.replace("_", "!_");

            // Returns the names of surfaces whose HTML contains the family anywhere; an empty list
            // means it is not used there.
            Query q = entityManager.createQuery("SELECT surface.name FROM SurfaceApplication surface WHERE surface.html LIKE :path ESCAPE '!' AND surface.surfaceType.allowedDevice <> 62");
            q.setParameter("path", "%" + fontFamily + "%");

            return q.getResultList();
        } catch (Exception e) {
            throw new QException(QExceptionCode.E10004, fontFamily);
        }
    }
}
