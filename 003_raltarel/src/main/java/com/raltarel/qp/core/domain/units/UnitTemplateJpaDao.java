/*
 * Persists and queries unit templates through JPA, and inherits generic storage and the
 * entityManager field from JpaDao. Each lookup and find method converts runtime persistence
 * exceptions into QException via QExceptionUtil. The count queries and the delete do not convert
 * them. The EntityManager for the qp_central persistence unit is injected through the setter into
 * the inherited field.
 */
package com.raltarel.qp.core.domain.units;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class UnitTemplateJpaDao extends JpaDao<UnitTemplateJpa> implements UnitTemplateDao {

    @Override
    public UnitTemplateJpa findByName(String unitTemplateName) throws QException {
        try {
            // The name is compared exactly, with no lowercasing. getSingleResult throws
            // NoResultException when no template matches and NonUniqueResultException when several
            // do. Both are runtime exceptions and so become a QException.
            return (UnitTemplateJpa)entityManager.createQuery("select ut from UnitTemplateJpa ut WHERE ut.name = :unitTemplateName")
                .setParameter("unitTemplateName", unitTemplateName)
                .getSingleResult();
        }
        catch(RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<UnitTemplateJpa> getAllUnitTemplates() throws QException {
        return getAll();
    }

    @Override
    public UnitTemplateJpa getUnitTemplate(String name) throws QException {
        try {
            // Both sides are lowercased, so "Kiosk" finds a template stored as "kiosk". A null
            // name throws NullPointerException inside the try block, so it also becomes a
            // QException.
            Query q = entityManager.createQuery("SELECT p FROM UnitTemplateJpa p where lower(p.name) = :name");
            q.setParameter("name", name.toLowerCase());
            return (UnitTemplateJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public boolean isUnitTemplateInUse(Integer unitTemplateId) {
        // Counts only global units that reference the template. Profile and branch units are not
        // counted here.
        Query q = entityManager.createQuery(
                "select COUNT(gu) as cnt from GlobalUnitJpa gu WHERE gu.unitTemplate.id =:unitTemplateId")
            .setParameter("unitTemplateId", unitTemplateId);
        // JPQL COUNT yields a Long. Reading it through Number keeps the code independent of the
        // exact boxed type.
        Number n = (Number)q.getSingleResult();
        return n.intValue() > 0;
    }

    @Override
    public int getNumberOfUnitTemplates() throws QException {
        // There is no try/catch here, so runtime persistence exceptions propagate unconverted even
        // though QException is declared.
        Query q = entityManager.createQuery("select COUNT(ut) as cnt from UnitTemplateJpa ut");
        Number n = (Number)q.getSingleResult();
        return n.intValue();
    }

    @Override
    public boolean isUnitTemplateNameUsed(String unitTemplateName) {
        // Exact comparison without lowercasing, unlike getUnitTemplate. Whether names differing
        // only in case count as used depends on the database comparison.
        Query q = entityManager.createQuery(
                "select COUNT(ut) as cnt from UnitTemplateJpa ut WHERE ut.name = :unitTemplateName")
            .setParameter("unitTemplateName", unitTemplateName);
        Number n = (Number)q.getSingleResult();
        return n.intValue() > 0;
    }

    @Override
    public void deleteUnitParameter(UnitParameterJpa jpa) {
        // EntityManager.remove needs a managed entity. A detached instance causes
        // IllegalArgumentException, and that exception is not wrapped here.
        entityManager.remove(jpa);
    }

    @Override
    public List<BranchUnitJpa> findBranchUnitsOfTemplate(Integer unitTemplateId) throws QException {
        try {
            // The path navigation forms inner joins. Branch units whose profile unit or global
            // unit is null never match.
            Query q = entityManager.createQuery(
                    "SELECT bu FROM BranchUnitJpa bu WHERE bu.profileUnit.globalUnit.unitTemplate.id = :unitTemplateId");
            q.setParameter("unitTemplateId", unitTemplateId);
            // The result is an untyped List assigned to the typed return type. It is empty when no
            // unit uses the template.
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<ProfileUnitJpa> findProfileUnitsOfTemplate(Integer unitTemplateId) throws QException {
        try {
            Query q = entityManager.createQuery(
                    "SELECT pu FROM ProfileUnitJpa pu WHERE pu.globalUnit.unitTemplate.id = :unitTemplateId");
            q.setParameter("unitTemplateId", unitTemplateId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<GlobalUnitJpa> findGlobalUnitsOfTemplate(Integer unitTemplateId) throws QException {
        try {
            Query q = entityManager.createQuery(
                    "SELECT gu FROM GlobalUnitJpa gu WHERE gu.unitTemplate.id = :unitTemplateId");
            q.setParameter("unitTemplateId", unitTemplateId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Injects the EntityManager for the qp_central persistence unit into the field that JpaDao
     * uses.
     */
    @PersistenceContext(unitName="qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
