/*
 * Stateless local EJB that answers PluginDao lookups with JPQL over PluginJpa, using the
 * entityManager field inherited from JpaDao. The container fills that field through
 * setEntityManager from the qp_central persistence unit. Each type-filtered query has an
 * unfiltered twin, chosen when the type argument is null.
 */
package com.raltarel.qp.core.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.domain.JpaDao;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@Local(PluginDao.class)
public class PluginJpaDao extends JpaDao<PluginJpa> implements PluginDao{
	
	private static final String JPQL_GET_PLUGIN_FROM_CHECKSUM="SELECT p FROM PluginJpa p WHERE p.checksum = :checksum";
	private static final String JPQL_FIND_PLUGINS_FOR_TYPE="SELECT p FROM PluginJpa p WHERE p.pluginType = :type";
	private static final String JPQL_FIND_PLUGINS="SELECT p FROM PluginJpa p";
	private static final String JPQL_LIST_PLUGIN_NAMES_FOR_TYPE="SELECT p.name FROM PluginJpa p WHERE p.pluginType = :type";
	private static final String JPQL_LIST_PLUGIN_NAMES="SELECT p.name FROM PluginJpa p";
				
	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.plugins.domain.PluginDao#getPluginForChecksum(java.lang.String)
	 */
	@Override
	public PluginJpa getPluginForChecksum(String checksum) {
		PluginJpa plugin=null;
		// getSingleResult throws when no row matches or more than one does. The exception is
		// logged and null is returned instead.
		try{
		plugin=(PluginJpa) entityManager.createQuery(JPQL_GET_PLUGIN_FROM_CHECKSUM)
				.setParameter("checksum", checksum).getSingleResult();
		}catch(RuntimeException e){
			log.error(e.getMessage());
		}
		return plugin;
	}
	/* (non-Javadoc)
	 * @see com.raltarel.qp.core.plugins.domain.PluginDao#findPlugins(com.raltarel.qp.api.plugin.PluginType)
	 */
	@Override
	public List<? extends Plugin> findPlugins(PluginType pluginType) {
		// A null type selects the query without a WHERE clause, so every plugin is returned. The
		// type parameter is bound only for the filtered query.
		String jpql=pluginType == null ? JPQL_FIND_PLUGINS : JPQL_FIND_PLUGINS_FOR_TYPE;
		TypedQuery<PluginJpa> query = entityManager.createQuery(jpql, PluginJpa.class);
		if(pluginType != null){
			query.setParameter("type", pluginType);					
		}
		return query.getResultList();
	}

	@Override
	public List<String> listPlugins(PluginType pluginType) {
		// Same null-type rule as findPlugins, but only the name column is selected.
		String jpql=pluginType == null ? JPQL_LIST_PLUGIN_NAMES : JPQL_LIST_PLUGIN_NAMES_FOR_TYPE;
		TypedQuery<String> query = entityManager.createQuery(jpql, String.class);
		if(pluginType != null){
			query.setParameter("type", pluginType);					
		}
		return query.getResultList();
	}
	
	@PersistenceContext(unitName="qp_central")
	public void setEntityManager(EntityManager em) {
		super.entityManager = em;
	}	
}
