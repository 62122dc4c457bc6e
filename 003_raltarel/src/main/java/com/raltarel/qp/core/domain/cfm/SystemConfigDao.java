/*
 * Gives direct JPQL access to unit templates, global units, profile units, branch units and
 * branches in the qp_central unit. Its entity manager is injected straight into a field rather
 * than through JpaDao. Queries use the entity names UnitTemplate, GlobalUnit, ProfileUnit,
 * BranchUnit and Branch. Saves go through merge; deletes are bulk JPQL statements. Each
 * RuntimeException is rethrown as a QException tagged with the kind of record involved.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class SystemConfigDao {

    @PersistenceContext(unitName = "qp_central")
    EntityManager em;
    private final Logger log = Logger.getLogger(SystemConfigDao.class.getName());

    public UnitTemplateJpa fetchUnitTemplate(String name) throws QException {
        try {
            // No match throws NoResultException and several matches throw
            // NonUniqueResultException; both are wrapped, so the method never returns null for a
            // missing template.
            Query q = em.createQuery("select u from  UnitTemplate u where u.name = :name");
            q.setParameter("name", name);
            return (UnitTemplateJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e, "unitTemplate");
        }
    }

    public List<String> findAllUnitTemplate() throws QException {
        try {
            Query q = em.createQuery("select u.name from UnitTemplate u");
            return (List<String>) q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    public List<UnitTemplateJpa> findUnitTemplatesByType(UnitType type) throws QException {

        try {
            // The enum value is bound directly, so the mapped unitType column must use the same
            // enum type. Results come back sorted by name.
            Query q = em.createQuery("SELECT ut FROM UnitTemplate ut WHERE ut.unitType = :type ORDER BY ut.name");
            q.setParameter("type", type);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"unitTemplate");
        }
    }

    public List<GlobalUnitJpa> findAllUnits() throws QException {
        try {
            Query q = em.createQuery("SELECT ut FROM GlobalUnit ut");
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"GlobalUnit");
        }
    }
    public GlobalUnitJpa saveUnit(GlobalUnitJpa unit) throws QException {
        try {
            // merge returns a managed copy while the argument stays detached, so the returned
            // object carries any generated id.
            unit =
                em.merge(unit);
            return unit;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"GlobalUnit");
        }
    }

    public void deleteUnitType(Integer id) throws QException {
        try {
            // A bulk delete skips cascades and lifecycle callbacks, and it does not update
            // GlobalUnit objects already loaded in this persistence context. An id with no row
            // deletes nothing and raises no error.
            Query q = em.createQuery("DELETE FROM GlobalUnit ut WHERE ut.id = :id");
            q.setParameter("id", id);

            q.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"GlobalUnit");
        }
    }

    public GlobalUnitJpa fetchUnit(Integer id) throws QException {
        try {
            Query q = em.createQuery("select u from  GlobalUnit u where u.id = :id");
            q.setParameter("id", id);
            return (GlobalUnitJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"GlobalUnit");
        }
    }

    public void saveProfileUnit(ProfileUnitJpa bpu) throws QException {
        try {
            // The managed copy from merge is not returned, so the caller's instance does not
            // receive a generated id.
            em.merge(bpu);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"ProfileUnit");
        }
    }

    public List<ProfileUnitJpa> findProfileUnitsByBranchProfile(Integer profileId) throws QException {
        try {
            // Same filter as getProfileUnits below, but sorted by name.
            Query q = em.createQuery("SELECT bpu FROM ProfileUnit bpu WHERE bpu.profile.id = :profileId ORDER BY bpu.name");
            q.setParameter("profileId", profileId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"ProfileUnit");
        }
    }

    public BranchJpa saveBranch(BranchJpa branch) throws QException {
        try {
            // The managed copy is returned; later changes should go to it, not to the argument.
            return em.merge(branch);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"Branch");
        }
    }

    public void saveBranchUnit(BranchUnitJpa unit) throws QException {
        try {
            em.merge(unit);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"BranchUnit");
        }
    }

    public ProfileUnitJpa fetchProfileUnit(Integer id) throws QException {
        try {
            Query q = em.createQuery("SELECT bpu FROM ProfileUnit bpu WHERE bpu.id = :id");
            q.setParameter("id", id);
            return (ProfileUnitJpa) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"ProfileUnit");
        }
    }

    public List<BranchUnitJpa> findBranchUnitsByBranch(Integer id) throws QException {
        try {
            Query q = em.createQuery("SELECT bu FROM BranchUnit bu WHERE bu.branch.id = :branchId ORDER BY bu.name");
            q.setParameter("branchId", id);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"BranchUnit");
        }
    }

    public List<ProfileUnitJpa> getProfileUnits(Integer profileId) throws QException {
        try {
            Query q = em.createQuery("SELECT bpu FROM ProfileUnit bpu WHERE bpu.profile.id = :profileId");
            q.setParameter("profileId", profileId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"ProfileUnit");
        }
    }

    public void deleteBranchUnit(Integer id) throws QException {
        try {
            // As with deleteUnitType, this bulk statement bypasses cascades and the persistence
            // context, and a missing id is silently ignored.
            Query q = em.createQuery("delete from BranchUnit u where u.id = :id");
            q.setParameter("id", id);

            q.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"BranchUnit");
        }
    }

    public List<BranchJpa> fetchBranchesForBranchProfile(Integer branchProfileId) throws QException {
        try {
            Query q = em.createQuery("SELECT branch FROM Branch branch where branch.profile = :branchProfileId");
            q.setParameter("branchProfileId", branchProfileId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e,"Branch");
        }
    }


}
