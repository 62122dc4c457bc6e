/*
 * Receives branch events from the installer endpoint and hands each one unchanged to the injected
 * CentralAgentEventManagerBean, which decides whether it is sent on.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.BranchEvent;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(InstallerService.class)
public class InstallerServiceBean implements InstallerService {

    /**
     * Injected as the concrete bean class rather than through an interface.
     */
    @EJB
    private CentralAgentEventManagerBean statEventManager;

    @Override
    public void processBranchEvent(BranchEvent branchEvent) throws QException {
        statEventManager.sendBranchEventIfStatIsEnabled(branchEvent);
    }

}
