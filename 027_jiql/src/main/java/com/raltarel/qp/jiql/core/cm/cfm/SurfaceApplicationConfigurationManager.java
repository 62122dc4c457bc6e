package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.exception.QException;

/**
 * Configuration manager class for surface application.
 */
public interface SurfaceApplicationConfigurationManager {

  /**
   * Sends a command to central to get Surface Applications that are set up for the QAgent.
   * 
   * @param qAgentId     - QAgent id
   * @throws QException    if a problem occurs
   */
  public void sendGetSurfaceAppsCommandToCentral(String qAgentId) throws QException;



  /**
   * Sends a command to central to get surface fonts.
   * 
   * @param qAgentId
   * @throws QException
   */
  public void sendGetFontsCommandToCentral(String qAgentId) throws QException;

}
