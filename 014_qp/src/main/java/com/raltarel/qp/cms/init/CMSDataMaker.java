/*
 * Local EJB view of the CMS data maker, implemented by CMSDataMakerBean.
 */
package com.raltarel.qp.cms.init;

import com.raltarel.qp.init.domain.DataMaker;

import javax.ejb.Local;

@Local
public interface CMSDataMaker extends DataMaker {

}
