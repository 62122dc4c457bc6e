/*
 * Stateless EJB that answers branch reads against the qp_central persistence unit, exposed to
 * callers through the BranchDao local interface. Most methods build a JPQL query on BranchJpa,
 * BranchParameterJpa or a related entity and run it on the entityManager field inherited from
 * JpaDao. Many methods wrap runtime failures into QException through QExceptionUtil; the rest let
 * them pass through. Two methods build richer views in two passes: findBranchListBranches adds
 * address and city parameter values to list rows, and getBranchList reads a page of branch states
 * and then overlays stored publish records through populateWithPublishStates. The container sets
 * the entityManager through setEntityManager before any query can run.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.connectors.dto.BranchPublishBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;

/**
 * Registered as a local stateless bean under the BranchDao view, so callers obtain it through that
 * interface.
 */
@Stateless
@Local({BranchDao.class})
public class BranchJpaDao extends JpaDao<BranchJpa> implements BranchDao {
    private static final String JPQL_GET_TINY_BRANCHES_FOR_USER = "SELECT b.id, b.name FROM SystemUserJpa u JOIN u.assignedBranches b WHERE u.username = :user";
    private static final String JPQL_GET_ALL_TINY_BRANCHES = "SELECT b.id, b.name FROM BranchJpa b";
    private static final String JPQL_FIND_TINY_BRANCHES_FOR_USER = "SELECT b.id, b.name FROM SystemUserJpa u JOIN u.assignedBranches b WHERE b.name LIKE :search AND u.username = :user";
    private static final String JPQL_FIND_TINY_BRANCHES = "SELECT b.id, b.name FROM BranchJpa b WHERE b.name LIKE :search";
    // The constructor expression builds BranchListBranch DTOs directly. Navigating
    // b.branchProfile.name and b.equipmentProfile.name is an inner join in JPQL, so a branch that
    // lacks either profile does not appear.
    private static final String JPQL_GET_BRANCH_LIST = "SELECT NEW com.raltarel.qp.api.connectors.dto.BranchListBranch(b.id, b.name, b.enabled, b.branchPrefix, b.branchProfile.name, b.equipmentProfile.name) FROM BranchJpa b ORDER BY b.name";
    private static final String JPQL_GET_BRANCH_LIST_FOR_PROFILE = "SELECT NEW com.raltarel.qp.api.connectors.dto.BranchListBranch(b.id, b.name, b.enabled, b.branchPrefix, b.branchProfile.name, b.equipmentProfile.name) FROM BranchJpa b WHERE b.branchProfile.id = :branchProfileId ORDER BY b.name";
    // Also carries the profileChanged flag and the branch profile id. The path through
    // b.queueAgent is an inner join too, so a branch without a queue agent is left out.
    private static final String JPQL_GET_BRANCH_LIST_FOR_PUBLISH = "SELECT NEW com.raltarel.qp.api.connectors.dto.BranchPublishBranch(b.id, b.name, b.enabled, b.queueAgent.name, b.branchProfile.id, b.branchProfile.name, b.equipmentProfile.name, b.profileChanged) FROM BranchJpa b ORDER BY b.name";
    // Projects only id and time zone into BranchIdAndTimeZone, so no full entities are loaded.
    private static final String JPQL_GET_ALL_TINY_BRANCH_IDS_AND_TIME_ZONES = "SELECT NEW com.raltarel.qp.core.domain.cfm.BranchIdAndTimeZone(b.id, b.timeZone) FROM BranchJpa b";

    @SuppressWarnings("unchecked")
    @Override
    public List<BranchJpa> getAllBranches()
            throws QException {
        // Returns managed entities sorted by name, and exceptions are not wrapped here.
        Query q = this.entityManager.createQuery("SELECT br FROM BranchJpa br ORDER BY br.name");
        return q.getResultList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Integer> getAllBranchIds() {
        Query q = this.entityManager.createQuery("SELECT br.id FROM BranchJpa br");
        // Copying into a HashSet turns the id list into a set. Ids are primary keys, so no entries
        // collapse.
        return new HashSet(q.getResultList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Integer> getAllEnabledBranchIds() {
        Query q = this.entityManager.createQuery("SELECT br.id FROM BranchJpa br WHERE br.enabled = true");
        return new HashSet(q.getResultList());
    }

    @Override
    public BranchJpa getBranch(Integer branchId)
            throws QException {
        // Delegates to JpaDao.findById and narrows its result with a cast.
        return (BranchJpa) findById(branchId);
    }

    @Override
    public BranchJpa getBranchByName(String name)
            throws QException {
        // getSingleResult throws NoResultException when no branch has the name, and the inner
        // catch turns that into null. Any other runtime failure, such as two branches sharing the
        // name, is wrapped in QException.
        try {
            Query q = this.entityManager.createQuery("SELECT b FROM BranchJpa b WHERE b.name = :name");
            q.setParameter("name", name);
            BranchJpa branch = null;
            try {
                branch = (BranchJpa) q.getSingleResult();
            } catch (NoResultException nre) {
                return null;
            }
            return branch;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<BranchJpa> findByFreeText(String searchString)
            throws QException {
        return new ArrayList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BranchJpa> findBranchesBranchProfile(Integer branchProfileId)
            throws QException {
        try {
            Query q = this.entityManager.createQuery("SELECT b FROM BranchJpa b WHERE b.branchProfile.id = :branchProfileId");
            q.setParameter("branchProfileId", branchProfileId);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public Integer getBranchProfileIdByBranchId(Integer branchId)
            throws QException {
        TypedQuery<Integer> q = this.entityManager.createQuery("SELECT b.branchProfile.id FROM BranchJpa b where b.id = :branchId", Integer.class);
        q.setParameter("branchId", branchId);
        // An unknown branch id makes getSingleResult throw NoResultException, which is not wrapped
        // here.
        return q.getSingleResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BranchParameterJpa> getAllBranchParameters()
            throws QException {
        Query q = this.entityManager.createQuery("SELECT b FROM BranchParameterJpa b");
        return q.getResultList();
    }

    @Override
    public BranchParameterJpa findBranchParameter(String key)
            throws QException {
        // parameterKey is the entity's primary key, so at most one row matches. An unknown key
        // throws NoResultException instead of returning null.
        Query q = this.entityManager.createQuery("SELECT b FROM BranchParameterJpa b WHERE b.parameterKey = :parameterKey");
        q.setParameter("parameterKey", key);
        return (BranchParameterJpa) q.getSingleResult();
    }

    @Override
    public BranchJpa findByBranchPrefix(String prefix)
            throws QException {
        TypedQuery<BranchJpa> q = this.entityManager.createQuery("SELECT b FROM BranchJpa b WHERE b.branchPrefix = :prefix", BranchJpa.class);
        q.setParameter("prefix", prefix);
        // Any exception from the lookup is discarded and null is returned. This covers no match,
        // several branches sharing the prefix, and a failed query.
        try {
            return q.getSingleResult();
        } catch (Exception e) {
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> findBranchesForEquipmentProfile(Integer equipmentProfileId, int maxResult)
            throws QException {
        try {
            TypedQuery query = this.entityManager.createQuery("select b.name from BranchJpa b where b.equipmentProfile.id = :equipmentProfileId ORDER BY b.name", String.class);

            query.setParameter("equipmentProfileId", equipmentProfileId);
            // Caps how many names come back. For example, maxResult 5 with twelve matching
            // branches yields the first five names in alphabetical order.
            query.setMaxResults(maxResult);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public int countBranchesForEquipmentProfile(Integer equipmentProfileId)
            throws QException {
        try {
            // A JPQL count yields a Long, so the result is read as a Number and narrowed with
            // intValue.
            TypedQuery query = this.entityManager.createQuery("select count(*) from BranchJpa b where b.equipmentProfile.id = :equipmentProfileId", Number.class);

            query.setParameter("equipmentProfileId", equipmentProfileId);
            Number result = (Number) query.getSingleResult();
            return result.intValue();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public Boolean isMobileEnabled(Integer branchId)
            throws QException {
        try {
            // Reads one column. An unknown branch id raises NoResultException, which surfaces as a
            // QException.
            Boolean mobileEnabled = (Boolean) this.entityManager.createQuery("select b.mobileEnabled from BranchJpa b WHERE b.id = :branchId").setParameter("branchId", branchId).getSingleResult();

            return mobileEnabled;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String getBranchName(Integer branchId)
            throws QException {
        try {
            String branchName = (String) this.entityManager.createQuery("select b.name from BranchJpa b WHERE b.id = :branchId").setParameter("branchId", branchId).getSingleResult();

            return branchName;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TinyBranch> getTinyBranches(String userId)
            throws QException {
        try {
            List<Object[]> result;
            // A null userId means no user restriction, so every branch is returned. Otherwise only
            // the branches in that user's assignedBranches are returned.
            if (userId == null) {
                result = getEntityManager().createQuery("SELECT b.id, b.name FROM BranchJpa b").getResultList();
            } else {
                result = getEntityManager().createQuery("SELECT b.id, b.name FROM SystemUserJpa u JOIN u.assignedBranches b WHERE u.username = :user").setParameter("user", userId).getResultList();
            }
            return transformTinyBranches(result);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TinyBranch> getTinyBranches(String userId, String searchCriteria)
            throws QException {
        // With no search term, this falls back to the unfiltered lookup for the same user rule.
        if (searchCriteria == null) {
            return getTinyBranches(userId);
        }
        try {
            List<Object[]> result;
            if (userId == null) {
                // The term is wrapped in wildcards for a contains match. For example, 'ost'
                // becomes '%ost%' and matches 'Boston'.
                result = getEntityManager().createQuery("SELECT b.id, b.name FROM BranchJpa b WHERE b.name LIKE :search").setParameter("search", '%' + searchCriteria + '%').getResultList();
            } else {
                result = getEntityManager().createQuery("SELECT b.id, b.name FROM SystemUserJpa u JOIN u.assignedBranches b WHERE b.name LIKE :search AND u.username = :user").setParameter("user", userId).setParameter("search", '%' + searchCriteria + '%').getResultList();
            }
            return transformTinyBranches(result);
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    // Each row must be [id, name] in that order, as both getTinyBranches queries produce. The list
    // is presized to the row count.
    protected List<TinyBranch> transformTinyBranches(List<Object[]> result) {
        List<TinyBranch> branches = new ArrayList(result.size());
        for (Object[] objects : result) {
            TinyBranch b = new TinyBranch();
            b.setId((Integer) objects[0]);
            b.setName((String) objects[1]);
            branches.add(b);
        }
        return branches;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BranchJpa> getBranches(List<Integer> ids)
            throws QException {
        try {
            // The ids list binds to the IN clause as a collection parameter. Ids with no matching
            // branch are simply absent from the result.
            return this.entityManager.createQuery("select b from BranchJpa b WHERE b.id IN (:branchIds)").setParameter("branchIds", ids).getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    // The container calls this through @PersistenceContext with the qp_central unit. It fills the
    // entityManager field that every query here uses.
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<BranchListBranch> findBranchListBranches(Integer branchProfileId)
            throws QException {
        try {
            List<BranchListBranch> result;
            // A null branchProfileId lists every branch; otherwise only that profile's branches
            // are listed. Both are sorted by name.
            if (branchProfileId == null) {
                TypedQuery<BranchListBranch> q = this.entityManager.createQuery(JPQL_GET_BRANCH_LIST, BranchListBranch.class);
                result = q.getResultList();
            } else {
                TypedQuery<BranchListBranch> q = this.entityManager.createQuery(JPQL_GET_BRANCH_LIST_FOR_PROFILE, BranchListBranch.class);
                q.setParameter("branchProfileId", branchProfileId);
                result = q.getResultList();
            }
            // Indexes the rows by id so the parameter pass can find each row directly. The map
            // holds the same objects as result, so setting address or city updates the returned
            // list.
            Map<Integer, BranchListBranch> map = new HashMap(result.size());
            for (BranchListBranch b : result) {
                map.put(b.getId(), b);
            }
            // Loads the address and city values of all branches in one query. They are matched on
            // the parameter key, which is BranchParameterJpa's id.
            Query paramQuery = this.entityManager.createQuery("SELECT p.branch.id, p.branchParameter.id, p.value FROM BranchParameterValueJpa p WHERE p.branchParameter.id = 'label.city' OR p.branchParameter.id = 'label.address1'");
            List<Object[]> paramResult = paramQuery.getResultList();
            for (Object[] row : paramResult) {
                Integer branchId = (Integer) row[0];
                String key = (String) row[1];
                // Values for branches outside the listed rows, such as those of another profile,
                // are skipped. Empty or null values leave the field unset.
                if (map.containsKey(branchId)) {
                    if (key.equals("label.address1")) {
                        String address = (String) row[2];
                        if (!StringUtils.isEmpty(address)) {
                            map.get(branchId).setAddress(address);
                        }
                    } else if (key.equals("label.city")) {
                        String city = (String) row[2];
                        if (!StringUtils.isEmpty(city)) {
                            map.get(branchId).setCity(city);
                        }
                    }
                }
            }
            return result;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<BranchPublishBranch> findBranchPublishBranches()
            throws QException {
        try {
            TypedQuery<BranchPublishBranch> q = this.entityManager.createQuery(JPQL_GET_BRANCH_LIST_FOR_PUBLISH, BranchPublishBranch.class);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<BranchIdAndTimeZone> getIdAndTimeZoneForAllBranches()
            throws QException {
        try {
            TypedQuery<BranchIdAndTimeZone> q = this.entityManager.createQuery(JPQL_GET_ALL_TINY_BRANCH_IDS_AND_TIME_ZONES, BranchIdAndTimeZone.class);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    // Builds one BranchPublishState per branch with a derived state, where disabled takes
    // precedence. For example, a disabled branch with profileChanged true is DISABLED, an enabled
    // changed branch is NOK, and any other is OK. The 0 and empty strings fill constructor slots
    // this query does not supply. The trailing space lets WHERE or ORDER BY be appended directly.
    String JPQL_GET_BRANCH_STATE_LIST = "SELECT NEW com.raltarel.qp.core.domain.publish.BranchPublishState(b.id, b.name, 0, CASE  WHEN ( b.enabled = false ) THEN 'DISABLED'  WHEN ( b.profileChanged = true ) THEN 'NOK'  ELSE 'OK' END , '', b.queueAgent.name, '', '', '', '', '' ) FROM BranchJpa b ";

    @Override
    public List<BranchPublishState> getBranchList(int from, int to, String sort, boolean isAsc, String srch) {
        List<BranchPublishState> result = null;
        try {
            StringBuilder sb = new StringBuilder(JPQL_GET_BRANCH_STATE_LIST);
            // Searching needs at least three characters. For example, 'ab' is ignored and lists
            // all branches, while 'abc' becomes the prefix pattern 'abc%'.
            boolean hasSearch = (srch != null) && (srch.length() > 2);
            if (hasSearch) {
                // The WHERE clause is appended before ORDER BY so the clauses stay in valid JPQL
                // order.
                sb.append("WHERE b.name like :search ").append("OR b.agent.name like :search ");
            }
            if (sort != null) {
                // The sort value is appended as raw query text, so it must first pass as a dotted
                // identifier path. Anything else raises IllegalArgumentException, which the catch
                // below turns into a null result.
                if (!isPathExpression(sort)) {
                    throw new IllegalArgumentException("Invalid sort field: " + sort);
                }
                sb.append("ORDER BY ").append(sort);
                if (!isAsc) {
                    sb.append(" DESC");
                }
            }
            Query query = getEntityManager().createQuery(sb.toString());
            if (hasSearch) {
                query.setParameter("search", srch + "%");
            }
            // Paging applies only when from is non-negative and below to. For example, from 20 and
            // to 30 returns at most ten rows starting at row 20; otherwise all matching rows come
            // back.
            if ((from >= 0) && (from < to)) {
                query.setMaxResults(to - from);
                query.setFirstResult(from);
            }
            result = query.getResultList();
            // Publish details are overlaid after the page is read, so only the returned rows
            // receive them.
            populateWithPublishStates(result);
        } catch (Throwable e) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("Could not get branch list : " + e.getMessage(), e);
            }
        }
        return result;
    }

    // Accepts one or more dot-separated Java identifiers. For example, 'b.name' passes while
    // 'b..name', 'name ' and '1b' fail. The split limit -1 keeps trailing empty parts, so
    // 'b.name.' is rejected too.
    private static boolean isPathExpression(String value) {
        if (value.isEmpty()) {
            return false;
        }
        for (String part : value.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    String JPQL_GET_BRANCH_PUBLISH_LIST = "SELECT NEW com.raltarel.qp.core.domain.publish.BranchPublishState(p.branchId, '', p.version, '', p.description, '', p.publishState, p.stateMessage, p.publishDate, p.retrievedDate, p.deployedDate ) FROM BranchPublishedConfigJpa p";

    // Reads every stored publish record, not only those for the given branches. It copies each
    // record's fields onto the branch entry with the same id, updating the entries in place.
    protected void populateWithPublishStates(List<BranchPublishState> branchInformation) {
        Query query = this.entityManager.createQuery(JPQL_GET_BRANCH_PUBLISH_LIST);
        List<BranchPublishState> publishInformation = query.getResultList();

        Map<Integer, BranchPublishState> branchIdsForBranchInformation = getBranchIdsAndBranchInformation(branchInformation);
        for (BranchPublishState publishInformationItem : publishInformation) {
            BranchPublishState branchInformationItem = branchIdsForBranchInformation.get(publishInformationItem.getBranchId());
            populateBranchWithPublishInformation(publishInformationItem, branchInformationItem);
        }
    }

    // A publish record whose branch is not in the list is logged as a warning and skipped. With
    // paging or searching, this also applies to existing branches outside the current result.
    private void populateBranchWithPublishInformation(BranchPublishState publishInformationItem, BranchPublishState branchInformationItem) {
        if (branchInformationItem == null) {
            this.log.warn("Found publish information for invalid branch {},  {}",
                    publishInformationItem.getBranchId(), publishInformationItem.getDescription());
            return;
        }
        branchInformationItem.setVersion(publishInformationItem.getVersion());
        branchInformationItem.setDescription(publishInformationItem.getDescription());
        branchInformationItem.setPublishState(publishInformationItem.getPublishState());
        branchInformationItem.setStateMessage(publishInformationItem.getStateMessage());
        branchInformationItem.setPublishDate(publishInformationItem.getPublishDate());
        branchInformationItem.setDeployedDate(publishInformationItem.getDeployedDate());
        branchInformationItem.setRetrievedDate(publishInformationItem.getRetrievedDate());
    }

    // If a branch id appeared twice, only the last entry would be kept.
    private Map<Integer, BranchPublishState> getBranchIdsAndBranchInformation(List<BranchPublishState> branchInformation) {
        Map<Integer, BranchPublishState> branchIdMap = new HashMap();
        for (BranchPublishState branchPublishStateItem : branchInformation) {
            branchIdMap.put(branchPublishStateItem.getBranchId(), branchPublishStateItem);
        }
        return branchIdMap;
    }
}
