/*
 * Local EJB view of the fault manager, adding no methods.
 */
package com.raltarel.qp.core.domain.fm;

import javax.ejb.Local;

@Local
public interface CentralFaultManager extends FaultManager
{

}
