/*
 * Stores and queries LDAP group mappings through JPA as a stateless EJB exposed under the
 * LdapGroupMappingDao local interface. save upserts one mapping by its id, deleteMapping
 * bulk-removes mappings by target, and getAllMappingIds lists every stored id; the last two log a
 * runtime failure instead of throwing it.
 */
package com.raltarel.qp.core.aaa.domain;

import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@Local(LdapGroupMappingDao.class)
public class LdapGroupMappingJpaDao extends JpaDao<LdapGroupMappingJpa> implements LdapGroupMappingDao {


    @Override
    public LdapGroupMappingJpa save(LdapGroupMappingJpa ldapGroupMappingJpa) throws QException {
        String id = ldapGroupMappingJpa.getId();
        LdapGroupMappingJpa mappingJpa = findById(id);
        if (mappingJpa == null) {
            create(ldapGroupMappingJpa);
        } else {
            update(ldapGroupMappingJpa);
        }
        return ldapGroupMappingJpa;
    }

    @Override
    public void deleteMapping(LdapGroupMappingType type, Integer mappedId) {
        try {
            getEntityManager().createQuery("DELETE FROM LdapGroupMappingJpa g WHERE g.type = :type AND g.mappedId = :mid")
                    .setParameter("type", type)
                    .setParameter("mid", mappedId)
                    .executeUpdate();
        } catch (RuntimeException rte) {
            log.error("Could not remove given mapping {} of id {}");
        }
    }

    @Override
    public Set<String> getAllMappingIds() {
        List<String> resultList;
        try {
            resultList = getEntityManager().createQuery("SELECT m.id FROM LdapGroupMappingJpa m", String.class).getResultList();
        } catch (RuntimeException rte) {
            log.error("Could not remove given mapping {} of id {}");
            resultList = Collections.emptyList();
        }

        Set<String> set = new HashSet<>();
        set.addAll(resultList);
        return set;
    }

    /**
     * The container injects the entity manager of persistence unit qp_central here; the queries
     * above reach it through getEntityManager.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
