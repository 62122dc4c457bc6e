/*
 * Reads entry points through an injected DAO: branch and device-type listings are passed straight
 * through, while a single lookup by id fails with a QException rather than returning null.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.List;

public class EntryPointManagerBean implements EntryPointManager {

  private EntryPointDao entryPointDao;

  public void setEntryPointDao(EntryPointDao entryPointDao) {
    this.entryPointDao = entryPointDao;
  }

  @Override
  public List<EntryPointJpa> getEntryPoints(Integer branchId) throws QException {
    return entryPointDao.getEntryPoints(branchId);
  }

  @Override
  public EntryPointJpa getEntryPoint(Long entryPointId) throws QException {
    EntryPointJpa entryPoint = (EntryPointJpa) entryPointDao.findById(entryPointId);
    if (entryPoint == null) {
      // Before the error is raised, the entry point's logic id and branch id are both derived from
      // the one entryPointId, and they become the exception's message arguments.
      Integer entryPointLogicId = CommonUtil.getUnitLogicId(entryPointId);
      Integer branchId = CommonUtil.getBranchId(entryPointId);
      throw new QException(QExceptionCode.E8025, new String[] { Integer.toString(entryPointLogicId),
          Integer.toString(branchId) });
    }

    return entryPoint;
  }

  @Override
  public List<EntryPointJpa> getEntryPointsByDeviceType(Integer branchId, String deviceTypeCode) throws QException {
    return entryPointDao.getEntryPointsByDeviceType(branchId, deviceTypeCode);
  }
}
