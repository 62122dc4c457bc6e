/*
 * Runs JPQL queries against PluginJpa through the EntityManager held by JpaDao, which the
 * container injects via setEntityManager for persistence unit qp_agent. The type queries bind the
 * PluginType enum, which is matched against its stored constant name.
 */
package com.raltarel.qp.jiql.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.domain.JpaDao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class PluginJpaDao extends JpaDao<PluginJpa> implements PluginDao {

    private static final String JPQL_GET_PLUGIN_FROM_CHECKSUM = "SELECT p FROM PluginJpa p WHERE p.checksum = :checksum";
    private static final String JPQL_FIND_PLUGINS_FOR_TYPE = "SELECT p FROM PluginJpa p WHERE p.pluginType = :type";
    private static final String JPQL_LIST_PLUGIN_NAMES_FOR_TYPE = "SELECT p.name FROM PluginJpa p WHERE p.pluginType = :type";

    public PluginJpa getPluginForChecksum(String checksum) {
        PluginJpa plugin = null;
        try {
            // getSingleResult throws when no row or more than one row matches; the catch logs the
            // message and returns null instead of failing.
            plugin = (PluginJpa) entityManager.createQuery(JPQL_GET_PLUGIN_FROM_CHECKSUM)
                .setParameter("checksum", checksum)
                .getSingleResult();
        } catch (RuntimeException e) {
            log.error(e.getMessage());
        }
        return plugin;
    }

    public List<? extends Plugin> findPlugins(PluginType pluginType) {
        List<PluginJpa> result = null;
        result = entityManager.createQuery(JPQL_FIND_PLUGINS_FOR_TYPE, PluginJpa.class)
                .setParameter("type", pluginType)
                .getResultList();
        return result;
    }

    public List<String> listPlugins(PluginType pluginType) {
        // Selects only the name column, so no entities are loaded.
        return entityManager.createQuery(JPQL_LIST_PLUGIN_NAMES_FOR_TYPE, String.class)
                .setParameter("type", pluginType)
                .getResultList();
    }

    /**
     * Must run before any query, because every method reads entityManager.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        super.entityManager = entityManager;
    }

}
