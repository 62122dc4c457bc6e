/*
 * Gives a page footer its product string and licensee by passing each getter straight to the
 * injected AboutQPManager; nothing is cached.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.core.about.AboutQPManagerBean;
import com.raltarel.qp.core.domain.about.AboutQPManager;

import javax.ejb.EJB;

public class FooterControllerBean {
  
  @EJB
  private AboutQPManager aboutQPManager;
  
  public String getFooterProductString() {
    return aboutQPManager.getFooterProductString();
  }
  
  public String getLicensee() {
    return aboutQPManager.getLicensee();
  }
  
  /**
   * Accepts the concrete bean type and stores it in the interface-typed field, replacing whatever
   * the container injected.
   */
  public void setAboutQPManagerBean(AboutQPManagerBean aboutQPManagerBean) {
    this.aboutQPManager = aboutQPManagerBean;
  }
}
