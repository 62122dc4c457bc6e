/*
 * Provides JPA data access for branch entities: lookups by name, by prefix, by id lists and by
 * configuration version, plus a per-instance cache of branch time zones. Each of the four update
 * and delete methods first calls the superclass and then drops the affected time-zone entries.
 * Through Spring cache annotations they also empty the two named caches, so later reads query the
 * database again. Queries run on the entity manager injected by setEntityManager. Most lookups
 * convert runtime failures into QException through QExceptionUtil, and two of them return null or
 * 0 for error code 2001 instead of throwing.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;

/**
 * @see BranchJpa
 *
 */
public class BranchJpaDao extends JpaDao<BranchJpa> implements BranchDao {

    /**
     * Returns a single configurationVersion value and is used only by
     * getBranchConfigurationVersion.
     */
    private static final String JPQL_SELECT_VERSION = "SELECT b.configurationVersion FROM BranchJpa b WHERE b.id = :bid";
    /**
     * Used when getBranchNames receives null; each result row is an array of two values, id then
     * name, covering every enabled branch.
     */
    private static final String JPQL_GET_ALL_BRANCH_NAMES = "SELECT b.id, b.name FROM BranchJpa b "
            + "WHERE b.enabled = TRUE";
    /**
     * Limits names to the listed ids; this class always binds enabledState to true, so listed ids
     * of disabled branches are left out.
     */
    private static final String JPQL_GET_BRANCH_NAMES = "SELECT b.id, b.name FROM BranchJpa b "
            + "WHERE b.id IN (:bids) "
            + "AND b.enabled = :enabledState";
    /**
     * Loads whole entities with the same id and enabled filter as the names query.
     */
    private static final String JPQL_GET_BRANCHES = "SELECT b FROM BranchJpa b "
            + "WHERE b.id IN (:bids) "
            + "AND b.enabled = :enabledState";

    /**
     * Maps branch id to TimeZone and is filled lazily by getTimeFromBranch. One entry is removed
     * after update or delete, and the whole map is replaced after updateAll or deleteAll.
     */
    private HashMap<Integer, TimeZone> timeZoneMap = new HashMap<Integer, TimeZone>();

    @Override
    @Caching(evict = {
            @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
            @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)})
    public <E> E update(E entity) throws QException {
        // The superclass result is cast to BranchJpa to read its id for eviction, so entities
        // of any other type fail here with ClassCastException.
        BranchJpa branch = (BranchJpa) super.update(entity);
        // Only the updated branch's time zone is evicted; entries for other branches stay cached.
        clearTimeZoneCache(branch.getId());
        return (E) branch;
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
            @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)})
    public <E> List<E> updateAll(List<E> entityList) throws QException {
        List<E> updatedEntityList = super.updateAll(entityList);
        // The list may hold any number of branches, so the whole time-zone map is dropped rather
        // than tracking ids.
        clearTimeZoneCache();
        return updatedEntityList;
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
            @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)})
    public void delete(BranchJpa entity) throws QException {
        // The id is taken before the delete call so the matching cache entry can be removed once
        // the superclass has deleted the entity.
        Integer id = entity.getId();
        super.delete(entity);
        clearTimeZoneCache(id);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "serviceDaoMethodCache", allEntries = true),
            @CacheEvict(value = "jiqlAppointmentCache", allEntries = true)})
    public void deleteAll() throws QException {
        super.deleteAll();
        // After every branch is deleted, no cached time zone can still apply, so the map is reset.
        clearTimeZoneCache();
    }

    @Override
    public BranchJpa getBranch(String branchName) {
        Query query = getEntityManager().createQuery("select b from BranchJpa b where b.name = :name");
        query.setParameter("name", branchName);
        // getSingleResult throws when no branch or more than one branch has this name, and this
        // method does not convert that into QException.
        return (BranchJpa) query.getSingleResult();
    }

    @Override
    public BranchJpa getBranchByPrefix(String prefix) throws QException {
        try {
            return (BranchJpa) getEntityManager().createQuery("select b from BranchJpa b where b.prefix = :prefix").setParameter("prefix", prefix).getSingleResult();
        }
        catch (RuntimeException e) {
            QException q = QExceptionUtil.createQException(e);
            // 2001: no matching entity found
            if (q.getErrorCode() == 2001)
                return null;
            throw q;
        }
    }

    @Override
    public List getBranches(List<Integer> branchIds) throws QException {
        try {
            return getEntityManager().createQuery(JPQL_GET_BRANCHES)
                    .setParameter("bids", branchIds)
                    .setParameter("enabledState", true)
                    .getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<Integer> getAllBranchIds() throws QException {
        try {
            // Unlike getBranchNames, this query has no enabled filter, so disabled branches' ids
            // are included.
            return getEntityManager().createQuery("SELECT b.id FROM BranchJpa b").getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List getBranchNames(List<Integer> branchIds) throws QException {
        try {
            // A null list means all enabled branches; any non-null list, even an empty one, is
            // bound as the id filter.
            if (branchIds == null) {
                return getEntityManager().createQuery(JPQL_GET_ALL_BRANCH_NAMES).getResultList();
            }
            return getEntityManager().createQuery(JPQL_GET_BRANCH_NAMES)
                    .setParameter("bids", branchIds)
                    .setParameter("enabledState", true)
                    .getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public Integer getBranchConfigurationVersion(Integer branchId) throws QException {
        try {
            return (Integer) getEntityManager().createQuery(JPQL_SELECT_VERSION)
                    .setParameter("bid", branchId)
                    .getSingleResult();
        } catch (RuntimeException e) {
            QException q = QExceptionUtil.createQException(e);
            // 2001: no matching entity found
            if (q.getErrorCode() == 2001)
                return 0;
            throw q;
        }
    }

    /**
     * {@inheritDoc}
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public TimeZone getTimeFromBranch(Integer branchId) throws QException {
        // A hit returns without a query. A null time zone is stored by put but still reads as a
        // miss here, so such a branch is queried on every call.
        TimeZone tz = timeZoneMap.get(branchId);
        if (tz != null) {
            return tz;
        } else {
            try {
                Query q = entityManager.createQuery("select b.timeZone from BranchJpa b where b.id = :branchId");
                q.setParameter("branchId", branchId);
                tz = (TimeZone) q.getSingleResult();
                // The map is written only after the query succeeds, so a failed lookup leaves no
                // entry behind.
                timeZoneMap.put(branchId, tz);
                return tz;
            } catch (RuntimeException e) {
                throw QExceptionUtil.createQException(e);
            }
        }
    }

    @Override
    public String getBranchName(Integer branchId) throws QException {
        try {
            Query q = entityManager.createQuery("select b.name from BranchJpa b where b.id = :branchId");
            q.setParameter("branchId", branchId);
            return (String) q.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<TimeZone> getAllTimeZones() throws QException {
        try {
            // DISTINCT returns each time zone once, even when many branches share it.
            TypedQuery<TimeZone> q = entityManager.createQuery("SELECT DISTINCT b.timeZone FROM BranchJpa b ", TimeZone.class);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void clearTimeZoneCache(Integer branchId) throws QException {
        // Removing an id that was never cached has no effect.
        timeZoneMap.remove(branchId);        
    }

    @Override
    public void clearTimeZoneCache() throws QException {
        // Replaces the map with a new instance instead of clearing the existing one.
        timeZoneMap = new HashMap<Integer, TimeZone>();        
    }

}
