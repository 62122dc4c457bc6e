/*
 * Deletes all fault records in a new transaction; any exception is logged under the label
 * "FaultData" instead of reaching the caller.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.core.domain.fm.FaultDao;
import com.raltarel.qp.core.export.ExportImportLogger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class FaultJpaExportManager {

  @EJB
  private FaultDao faultDAO;

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOldData(ExportImportLogger importLogger) {
    try {
      faultDAO.deleteAll();
    } catch (Exception e) {
      importLogger.logFailure("FaultData", e);
    }
  }
}
