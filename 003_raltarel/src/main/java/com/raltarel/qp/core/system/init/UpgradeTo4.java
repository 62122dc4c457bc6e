/*
 * Runs a one-time data upgrade against the central system in three steps, in this order: copy each
 * branch's newest published configuration from the old publishing table into
 * BranchPublishedConfigJpa entities, reset the stored URLs of the JOURNEY and SURFACE default
 * applications, then flag four default applications as branch applications. upgrade gets the
 * CentralSystemManager from the init manager, and every step goes through it and its internal
 * entity manager. Each step catches its own exceptions and only logs them, so a failure in one
 * step never stops the steps after it.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.List;

import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringNVarcharType;
import org.hibernate.type.TimestampType;
import org.joda.time.DateTime;

/**
 * Upgrade to 4
 * - move to new publishing table
 * - Update urls of Journey & Surface
 * - Change branch applications
 */
public class UpgradeTo4 extends ApplicationUpgrade{

	/**
	 * Supplies the publish date strings: the current server time as a fallback, or a row's created
	 * date once formatted.
	 */
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		// The cast requires the system init manager; any other ApplicationInitManager type throws
		// ClassCastException before any step runs.
		SystemApplicationInitManagerSingleton systemInitManager = (SystemApplicationInitManagerSingleton) initManager;
		CentralSystemManager systemManager = (CentralSystemManager) systemInitManager.getSystemManager();

		movePublishBranchConfigToNewTable(systemManager);
		updateApplicationUrls(systemManager);
		updateBranchApps(systemManager);
	}

	protected void movePublishBranchConfigToNewTable(CentralSystemManager systemManager){
		// The inner query keeps, per branch, only the row with the highest id, and that id becomes
		// the version; a branch with rows 3 and 9 yields one row with version 9.
		final String SQL_GET_OLD_PUBLISHES =
				"SELECT branch_id, version, created_date, data FROM published_branch_configs p" +
						" INNER JOIN (" +
						" SELECT branch_id bid, max(id) version FROM published_branch_configs GROUP BY branch_id)" +
						" g ON p.branch_id=g.bid AND p.id = g.version ORDER by branch_id";
		// Finds the queue agent that owns a branch, which decides where the migrated row belongs.
		final String JPQL_GET_AGENT_ID = "SELECT b.queueAgent.id FROM BranchJpa b WHERE  b.id = :bid";

		try{
			// Created once and reused for every row, with only the bid parameter changing.
			Query getAgentIdQuery = systemManager.getInternalEntityManager().createQuery(JPQL_GET_AGENT_ID);

			Query nativeQuery = systemManager.getInternalEntityManager().createNativeQuery(SQL_GET_OLD_PUBLISHES);
			// Unwrapping to Hibernate's SQLQuery fixes the column types and order, so each row
			// comes back as Object[] of branch_id, version, created_date and data at indexes 0 to
			// 3, as processOldPublishedBranchConfigs reads them.
			SQLQuery sqlQuery = nativeQuery.unwrap(SQLQuery.class);
			sqlQuery.addScalar("branch_id", IntegerType.INSTANCE)
					.addScalar("version", IntegerType.INSTANCE)
					.addScalar("created_date", TimestampType.INSTANCE)
					.addScalar("data", StringNVarcharType.INSTANCE);

			List resultList = nativeQuery.getResultList();

			processOldPublishedBranchConfigs(systemManager, getAgentIdQuery, resultList);
		} catch (Exception e){
			// Any exception while building or running the query ends here with this warning, and
			// no row is migrated.
			log.warn("Failed to migrate data from old publishing table. Expected table does not exist.");
		}
	}

	/**
	 * Each row is handled in its own try, so a bad row is logged and skipped while the loop
	 * continues with the next branch.
	 */
	void processOldPublishedBranchConfigs(CentralSystemManager systemManager, Query getAgentIdQuery, List resultList){
		for(Object row : resultList){
			try{
				Object[] publishedConfig = ((Object[]) row);
				Integer branchId = ((Number) publishedConfig[0]).intValue();
				Integer version = ((Number) publishedConfig[1]).intValue();
				String configData = publishedConfig[3] != null ? publishedConfig[3].toString() : null;
				// Starts from the server time and switches to the row's created date only when it
				// is present and converts without error.
				String publishDate = timeUtilV2.getServerTimeAsString();
				try{
					if(publishedConfig[2] != null)
						publishDate = timeUtilV2.formatAsString(new DateTime(publishedConfig[2]));
				}catch(Exception e){
					// keep the server time if the created date cannot be used
				}
				// Rows without config data are skipped; a row with a null id or version has
				// already failed on intValue and gone to the outer catch.
				if(configData != null && branchId != null && version != null){
					// getSingleResult throws when the branch no longer exists, which skips only
					// this row.
					String agentId = (String)getAgentIdQuery.setParameter("bid", branchId).getSingleResult();

					BranchPublishedConfigJpa pub = new BranchPublishedConfigJpa(branchId, agentId, configData);
					pub.setPublishDate(publishDate);
					pub.setVersion(version);
					// Rows whose branch belongs to the agent with id "central" are not written;
					// merge inserts or updates the entity by its identity.
					if (!"central".equals(agentId)) {
						// Add to agent site
						systemManager.getInternalEntityManager().merge(pub);
					}
				}
			} catch (Exception e){
				log.warn("Could not migrate older publishing data for branch : ", e.getMessage());
			}
		}
	}

	/**
	 * Both applications are updated in one try, so if JOURNEY fails, SURFACE is not attempted.
	 */
	protected void updateApplicationUrls(CentralSystemManager systemManager){
		Application application = null;

		try{
			application = DefaultApplication.JOURNEY;
			ApplicationJpa journeyApplication = (ApplicationJpa) systemManager.getApplicationById(application.getId());
			journeyApplication.setUrl(application.getUrl());
			systemManager.updateApplication(journeyApplication);

			application = DefaultApplication.SURFACE;
			ApplicationJpa surfaceApplication = (ApplicationJpa) systemManager.getApplicationById(application.getId());
			surfaceApplication.setUrl(application.getUrl());
			systemManager.updateApplication(surfaceApplication);
		} catch (Exception e){
			// application holds whichever default was being processed when the exception occurred,
			// so the log names the failing one.
			if(application != null){
				Object[] prms = new Object[]{application.getId(), application.getUrl()};
				log.error("Could not update url of application {} to {}", prms, QException.getQPStackTrace(e));
			} else {
				log.error("Could not update application urls for Surface editor and Context Marketing", QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Each of the four applications is updated in its own try, so one failure does not skip the
	 * rest.
	 */
	protected void updateBranchApps(CentralSystemManager systemManager){
		Application[] applications = new Application[]{
				DefaultApplication.ANALYSIS,
				DefaultApplication.DASHBOARD,
				DefaultApplication.REPORT,
				DefaultApplication.STAT
		};

		for(Application application : applications){
			try{
				ApplicationJpa applicationJpa = (ApplicationJpa) systemManager.getApplicationById(application.getId());
				applicationJpa.setBranchApplication(true);
				systemManager.updateApplication(applicationJpa);
			} catch (Exception e){
				Object[] prms = new Object[]
						{application.getId(), application.getUrl()};
				log.error("Could not update application {} to branch application", prms, QException.getQPStackTrace(e));
			}
		}
	}

}
