/*
 * Loads branch unit identifiers through JPQL. getIdentifiers matches the unit type reached through
 * branchUnit.profileUnit.globalUnit.unitTemplate and requires the identifier's branch unit to be
 * one of the given branch's units. The equipment-profile variant adds a condition on that branch's
 * equipment profile. Both query strings are built on first use and cached in static fields shared
 * by all bean instances. JPA runtime failures are rethrown as QException.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Local(BranchUnitIdentifierDao.class)
@Stateless
public class BranchUnitIdentifierJpaDao extends JpaDao<BranchUnitIdentifierJpa> implements BranchUnitIdentifierDao {

    /**
     * Null until the matching builder method first runs. Two concurrent first calls each build
     * identical text, so whichever assignment lands last leaves the same value.
     */
    private static String GET_IDENTIFIERS_BY_BRANCH_AND_TYPE;
    private static String GET_IDENTIFIERS_BY_BRANCH_AND_EQUIPMENT_PROFILE_AND_TYPE;

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<BranchUnitIdentifierJpa> getIdentifiers(Integer branchId, UnitType unitType) throws QException {

        try {
            // The parameter names bound below must match :unitType and :branchId in the cached
            // query text.
            TypedQuery<BranchUnitIdentifierJpa> query = entityManager.createQuery(getIdentifierByBranchAndTypeSql(),
                    BranchUnitIdentifierJpa.class);
            query.setParameter("unitType", unitType);
            query.setParameter("branchId", branchId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<BranchUnitIdentifierJpa> getIdentifiersByBranchEquipmentProfileAndType(Integer branchId, Integer equipmentProfileId, UnitType unitType) throws QException {

        try {
            TypedQuery<BranchUnitIdentifierJpa> query = entityManager.createQuery(getIdentifierByBranchAndEqupimentProfileAndTypeSql(),
                    BranchUnitIdentifierJpa.class);
            query.setParameter("unitType", unitType);
            query.setParameter("branchId", branchId);
            query.setParameter("equipmentProfileId", equipmentProfileId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public String getNameById(Integer id) throws QException {
        String jpql = "SELECT b.name FROM BranchUnitIdentifierJpa b where b.id = :unitParameterId";
        try {
            TypedQuery<String> query = entityManager.createQuery(jpql, String.class);
            query.setParameter("unitParameterId", id);
            // An unknown id makes getSingleResult throw NoResultException, which is wrapped into a
            // QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    private String getIdentifierByBranchAndTypeSql() {
        if (GET_IDENTIFIERS_BY_BRANCH_AND_TYPE == null) {
            StringBuilder jpql = new StringBuilder();
            jpql.append("SELECT i ");
            jpql.append("FROM BranchUnitIdentifierJpa i ");
            jpql.append("WHERE i.branchUnit.profileUnit.globalUnit.unitTemplate.unitType = :unitType");
            jpql.append(" AND i.branchUnit.id IN ");
            // The subquery limits matches to units of branch :branchId. A branch with no units, or
            // no units of this type, yields an empty list rather than an error.
            jpql.append(" ( SELECT bu.id FROM BranchJpa b JOIN b.units bu WHERE b.id = :branchId )");
            GET_IDENTIFIERS_BY_BRANCH_AND_TYPE = jpql.toString();
        }
        return GET_IDENTIFIERS_BY_BRANCH_AND_TYPE;
    }

    private String getIdentifierByBranchAndEqupimentProfileAndTypeSql() {
        if (GET_IDENTIFIERS_BY_BRANCH_AND_EQUIPMENT_PROFILE_AND_TYPE == null) {
            StringBuilder jpql = new StringBuilder();
            jpql.append("SELECT i ");
            jpql.append("FROM BranchUnitIdentifierJpa i ");
            jpql.append("WHERE i.branchUnit.profileUnit.globalUnit.unitTemplate.unitType = :unitType");
            jpql.append(" AND i.branchUnit.id IN ");
            // The branch id and the equipment profile id must belong to the same branch, so a
            // mismatched pair yields an empty list.
            jpql.append(" ( SELECT bu.id FROM BranchJpa b JOIN b.units bu WHERE b.id = :branchId AND b.equipmentProfile.id = :equipmentProfileId )");
            GET_IDENTIFIERS_BY_BRANCH_AND_EQUIPMENT_PROFILE_AND_TYPE = jpql.toString();
        }
        return GET_IDENTIFIERS_BY_BRANCH_AND_EQUIPMENT_PROFILE_AND_TYPE;
    }

}
