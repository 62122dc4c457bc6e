package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.exception.QException;

/**
 * Configuration manager class for surface application.
 */
public interface SurfaceApplicationConfigurationManager {

  /**
   * Sends a command to central to get Surface Applications that are set up for the branch.
   * 
   * @param branchCode     - branch code
   * @throws QException    if a problem occurs
   */
  public void sendGetSurfaceAppsCommandToCentral(String branchCode) throws QException;



  /**
   * Sends a command to central to get surface fonts.
   * 
   * @param branchCode
   * @throws QException
   */
  public void sendGetFontsCommandToCentral(String branchCode) throws QException;

}
