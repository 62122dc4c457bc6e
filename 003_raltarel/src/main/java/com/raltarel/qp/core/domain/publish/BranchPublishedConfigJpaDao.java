/*
 * Stateless JPA implementation of the published-config DAO. publish stamps a record with the next
 * value of a class-wide version counter and saves it. The three state setters then load the
 * branch's record by id and change it only when the caller's version matches the stored one, so
 * reports about an older publish are ignored. The queries return entities, ids of DEPLOYED
 * branches, or BranchInfoXml objects built by the query.
 */
package com.raltarel.qp.core.domain.publish;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class BranchPublishedConfigJpaDao extends JpaDao<BranchPublishedConfigJpa> implements
		BranchPublishedConfigDao {
	/**
	 * Last version handed out, shared by every bean instance in the class loader and seeded from
	 * the table on first use.
	 */
	private static Integer version = null;

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	public BranchPublishedConfigJpaDao() {
		super();
	}
	
	@Override
	public BranchPublishedConfigJpa findByVersion(Integer version, String agentId) {
		BranchPublishedConfigJpa result = null;
		try {
			result = (BranchPublishedConfigJpa) getEntityManager()
					.createQuery(
							"SELECT c FROM BranchPublishedConfigJpa c WHERE c.version = :version AND c.agentId = :agentId")
					.setParameter( "version", version).setParameter("agentId", agentId)
					.getSingleResult();
		} catch (Exception e ) {
			if (log.isDebugEnabled()) {
				log.debug( "Could not retrieve " );
			}
		}
		return result;
	}

	@Override
	public void setBranchConfigDeployed( Integer branchId, Integer version ) {
		try {
			BranchPublishedConfigJpa state = findById( branchId );
			// version must be non-null; a missing row or a different version leaves the record
			// untouched.
			if (state != null && version.equals( state.getVersion() )) {
				state.setDeployedDate( timeUtilV2.getServerTimeAsString() );
				state.setPublishState( "DEPLOYED" );
				entityManager.merge( state );
			}
		} catch (QException e) {
			if (log.isDebugEnabled()) {
				log.error("Could not update branch publish state for branch [{}]", branchId, QException.getQPStackTrace(e));
			}
		}
	}

	@Override
	public void setBranchConfigRetrieved( Integer branchId, Integer version ) {
		try {
			BranchPublishedConfigJpa state = findById( branchId );
			if (state != null && version.equals( state.getVersion() )) {
				state.setRetrievedDate( timeUtilV2.getServerTimeAsString() );
				state.setPublishState( "RETRIEVED" );
				entityManager.merge( state );
			}
		} catch (QException e) {
			if (log.isDebugEnabled()) {
				log.error("Could not update branch publish state for branch [{}]", branchId, QException.getQPStackTrace(e));
			}
		}
	}

	@Override
	public void setBranchPublishFailed( Integer branchId, Integer version, String message ) {
		try {
			BranchPublishedConfigJpa state = findById( branchId );
			if (state != null && version.equals( state.getVersion() )) {
				state.setRetrievedDate( timeUtilV2.getServerTimeAsString() );
				state.setPublishState( "FAILED" );

				message = truncateMessage( message );
				state.setStateMessage( message );
				entityManager.merge( state );
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.error("Could not update branch publish state for branch [{}]", branchId, QException.getQPStackTrace(e));
			}
		}

	}

	/**
	 * Caps text at 255 characters; a 300-character message keeps its first 255, and a shorter one
	 * is returned as is.
	 */
	private String truncateMessage( String message ) {
		if (message.length() > 255) {
			message = message.substring( 0, 255 );
		}
		return message;
	}

	@Override
	public List<BranchPublishState> getBranchPublishedStates() {
		List<BranchPublishState> result = new ArrayList<>();
		try {
			// getAll returns a raw list of entities, which are BranchPublishState subclasses, so
			// it is assigned unchecked; on error the empty list is returned.
			List all = getAll();
			result = all;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.error("Could not get branch publish states", QException.getQPStackTrace( e ));
			}
		}
		return result;
	}

	@Override
	public List<Integer> getPublishedBranchIDs() {
		// Only DEPLOYED counts as published, so branches that are publishing, retrieved or failed
		// are left out.
		List<String> allowedStates = getPublishedStates();
		Query query =
				getEntityManager().createQuery( "SELECT c.branchId FROM BranchPublishedConfigJpa c WHERE c.publishState in (:state)" );
		query.setParameter( "state", allowedStates );
		return query.getResultList();
	}

	private List<String> getPublishedStates() {
		List<String> list = new ArrayList<>();
		list.add( "DEPLOYED" );
		return list;
	}

	@Override
	public List<BranchInfoXml> getBranchConfigurationForAgent( String agentId ) {
		// The constructor expression builds each BranchInfoXml inside the query, returning value
		// objects rather than managed entities.
		Query query =
				getEntityManager()
						.createQuery(
								"SELECT NEW com.raltarel.qp.core.xml.qagent.BranchInfoXml( c.branchId, c.version, c.deployedDate ) FROM BranchPublishedConfigJpa c WHERE c.agentId = :agentId" );
		query.setParameter( "agentId", agentId );
		return query.getResultList();
	}

	@Override
	public BranchPublishedConfigJpa publish( BranchPublishedConfigJpa config ) throws QException {
		// The version is set before update so the saved row already carries it.
		Integer nextVersion = getNextVersion( config.getBranchId() );
		config.setVersion( nextVersion );
		update( config );
		return config;
	}

	/**
	 * Versions form one global sequence over all branches. The first call seeds the counter from
	 * the highest stored version: with a maximum of 7 it returns 8, then 9. On an empty table max
	 * is null, intValue throws, the catch sets 0 and the first version is 1. The class lock guards
	 * the static field.
	 */
	protected synchronized Integer getNextVersion( Integer branchId ) {
		synchronized (BranchPublishedConfigJpaDao.class) {
		if (version == null) {
			try {
				version =
						getEntityManager()
								.createQuery( "SELECT max(c.version) FROM BranchPublishedConfigJpa c",
										Number.class ).getSingleResult().intValue();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug( "Could not retrieve version from published config. Normal if empty db {}", e.getMessage() );
				}
				version = 0;
			}
		}
		version = version + 1;
		return version;
		}
	}

	@PersistenceContext(unitName = "qp_central")
	public void setEntityManager( EntityManager entityManager ) {
		this.entityManager = entityManager;
	}

}
