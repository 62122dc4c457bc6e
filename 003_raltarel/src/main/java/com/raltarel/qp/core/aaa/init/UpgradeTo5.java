/*
 * Copies LDAP group mappings from the old ldap_groups table into LdapGroupMappingJpa entities
 * during an application upgrade. upgrade resolves the central system manager and hands it to the
 * migration. The migration reads the old rows with a native query, builds one entity per row and
 * persists it through the internal entity manager. Failures are logged rather than thrown.
 */
package com.raltarel.qp.core.aaa.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;
import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTo5 extends ApplicationUpgrade {
    Logger log = LoggerFactory.getLogger(UpgradeTo5.class);

    public void upgrade(ApplicationInitManager initManager) throws QException {
        CentralSystemManager centralSystemManager = (CentralSystemManager) ((UserApplicationInitManagerSingleton) initManager).getSystemManager();
        migrateFromOldLdapGroupMappingTable(centralSystemManager);
    }



    /**
     * The outer catch swallows any failure, such as the old table being absent, so this step never
     * throws. The old table is only read here, not changed.
     */
    private void migrateFromOldLdapGroupMappingTable(CentralSystemManager centralSystemManager) {
        try {
            EntityManager em = centralSystemManager.getInternalEntityManager();
            // Read the old mapping table through a native query with typed scalar columns
            Query query = em.createNativeQuery(
                    "SELECT name, map_type, mapped_id FROM ldap_groups");

            // Declaring the scalar types through Hibernate's SQLQuery makes each row an Object[]
            // of String, String and Integer in select order, which the casts below rely on.
            query.unwrap(SQLQuery.class)
                .addScalar("name", StringType.INSTANCE)
                .addScalar("map_type", StringType.INSTANCE)
                .addScalar("mapped_id", IntegerType.INSTANCE);
            
            List currentMappings = query.getResultList();
            if (currentMappings != null && currentMappings.size() > 0) {
                for (Object currentMapping : currentMappings) {
                    // If map_type names no LdapGroupMappingType constant, valueOf throws
                    // IllegalArgumentException; only that row is logged and skipped.
                    try {
                        Object[] mapping = (Object[]) currentMapping;
                        String name = (String) mapping[0];
                        String type = (String) mapping[1];
                        Integer mappedId = (Integer) mapping[2];
                        LdapGroupMappingJpa newMapping = new LdapGroupMappingJpa(name, LdapGroupMappingType.valueOf(type), mappedId);
                        em.persist(newMapping);
                    } catch (Exception e) {
                        log.error("Could not migrate AD/LDAP security group mapping from old table [ldap_groups] to new table [ldap_group_mappings] : {}", e.getMessage(), QException.getQPStackTrace(e));
                    }
                }
                // The flush runs once after the whole loop, and only when the old table returned
                // rows.
                em.flush();
            }
        } catch (Exception e) {
            log.error("Could not upgrade LDAP mappings. {} ", e.getMessage(), QException.getQPStackTrace(e));
        }
    }

}
