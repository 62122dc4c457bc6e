/*
 * Stateless JPA DAO for LanguageJpa on the qp_central persistence context, adding two JPQL
 * operations to the inherited JpaDao ones. Runtime persistence errors are converted into
 * QException through QExceptionUtil. The one exception is a missing locale code, which is rejected
 * with an IllegalArgumentException before any query runs.
 */
package com.raltarel.qp.core.domain.lang;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.aaa.CentralLanguage;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;

@Stateless
public class LanguageJpaDao extends JpaDao<LanguageJpa> implements LanguageDao
{
    @Override
    public Language getByLocaleCode(String localeCode) throws QException
    {
        // A null, empty or whitespace-only code fails fast and is not wrapped as a QException.
        if (StringUtils.isBlank(localeCode))
        {
            throw new IllegalArgumentException("No locale code provided. Can not get language");
        }
        try
        {
            TypedQuery<LanguageJpa> query = entityManager.createQuery("Select lang From LanguageJpa lang Where lang.localeCode = :code",
                    LanguageJpa.class);
            query.setParameter("code", localeCode);
            // No match yields null rather than an error. Several rows with the same code raise
            // NonUniqueResultException, which the second catch turns into a QException.
            return query.getSingleResult();
        }
        catch (NoResultException error)
        {
            return null;
        }
        catch (RuntimeException error)
        {
            throw QExceptionUtil.createQException(error);
        }
    }

    @Override
    public void resetIdentifiersOnDefaultLanguages() throws QException
    {
        try
        {
            // The default language is processed first, then English. Each gets one bulk UPDATE
            // that sets the row's id to the value held by the CentralLanguage constant, matched by
            // locale code.
            List<CentralLanguage> languages = new ArrayList<>();
            languages.add(CentralLanguage.DEFAULT_LANGUAGE);
            languages.add(CentralLanguage.ENGLISH);

            for(CentralLanguage languageItem: languages)
            {
                String jpql = "UPDATE LanguageJpa SET id = :newId WHERE localeCode = :localeCode";
                Query query = entityManager.createQuery(jpql);
                query.setParameter("newId", languageItem.getId());
                query.setParameter("localeCode", languageItem.getLocaleCode());

                // A locale code with no row updates zero rows without error. As a bulk JPQL
                // update, it bypasses the persistence context, so LanguageJpa instances already
                // loaded keep their old ids.
                query.executeUpdate();
            }
        }
        catch (RuntimeException error)
        {
            throw QExceptionUtil.createQException(error);
        }
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em)
    {
        super.entityManager = em;
    }


}
