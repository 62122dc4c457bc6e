/*
 * Local EJB view of an event listener that adds no methods.
 */
package com.raltarel.qp.core.event.cfm;

import com.raltarel.qp.api.event.EventListener;

import javax.ejb.Local;

@Local
public interface CentralCfmEventHandler extends EventListener {

}
