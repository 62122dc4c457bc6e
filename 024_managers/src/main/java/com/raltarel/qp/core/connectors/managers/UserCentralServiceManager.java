/*
 * Local contract for fetching either the current caller or a named user, each as a connector User
 * or as a full Account record.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface UserCentralServiceManager {

  public User getCurrentUser() throws QException;
  public Account getCurrentAccount() throws QException;
  public User getUser(String userName) throws QException;
  public Account getAccount(String userName) throws QException;

}
