/*
 * Deletes all content resources through the DAO in a new transaction of its own. Any failure is
 * reported to the import logger instead of being thrown, so the caller carries on after a failed
 * delete.
 */
package com.raltarel.qp.cms.export;

import com.raltarel.qp.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.core.export.ExportImportLogger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class ContentResourceExportManagerBean {

    private static final String LOG_IDENTIFIER = "Content Resources";
    @EJB
    private ContentResourceDao contentResourceDao;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            contentResourceDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }
}
