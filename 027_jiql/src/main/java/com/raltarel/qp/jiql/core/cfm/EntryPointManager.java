package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;

import java.util.List;

/**
 * Contains operation to retriving ep's.
 */
public interface EntryPointManager {

  /**
   * Returns all Ep's in a branch.
   *
   * @param branchId the branch's id to return the Ep's for.
   * @return list with all Ep's
   */
  public List<EntryPointJpa> getEntryPoints(Integer branchId) throws QException;

  /**
   * Returns a specific Ep.
   *
   * @param entryPointId the Ep's id to return
   * @return the Ep
   */
  public EntryPointJpa getEntryPoint(Long entryPointId) throws QException;

  /**
   * Returns all Ep's in a branch of a specified device type.
   *
   * @param branchId the branch's id to return the Ep's for.
   * @param deviceTypeCode the device type code to search for.
   * @return list with all Ep's of a specified device type
   */
  public List<EntryPointJpa> getEntryPointsByDeviceType(Integer branchId, String deviceTypeCode) throws QException;
}
