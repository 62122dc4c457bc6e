/*
 * Offers only the delete step for an import: deleteOldData clears all published branch
 * configurations in a new transaction and logs any failure under "Published Branch Configurations"
 * instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.core.domain.publish.BranchPublishedConfigDao;
import com.raltarel.qp.core.export.ExportImportLogger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class PublishedBranchConfigExportManagerBean {
	private static final String LOG_IDENTIFIER = "Published Branch Configurations";
	
	@EJB
	BranchPublishedConfigDao branchPublishedConfigDao;

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			branchPublishedConfigDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}	
	
}
