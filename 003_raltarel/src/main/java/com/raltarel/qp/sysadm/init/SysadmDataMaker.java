/*
 * Local marker interface for the sysadm DataMaker bean, adding no methods.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.init.domain.DataMaker;

import javax.ejb.Local;

@Local
public interface SysadmDataMaker extends DataMaker {

}
