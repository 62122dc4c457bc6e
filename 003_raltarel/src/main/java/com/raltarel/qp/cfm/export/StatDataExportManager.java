/*
 * Deletes all statistics data in a transaction of its own, passing any exception to the import
 * logger under "StatData" instead of letting it reach the caller.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.core.domain.stat.StatDataDao;
import com.raltarel.qp.core.export.ExportImportLogger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class StatDataExportManager {
	@EJB
	private StatDataDao statDataDao;

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			statDataDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("StatData", e);
		}
	}
}
