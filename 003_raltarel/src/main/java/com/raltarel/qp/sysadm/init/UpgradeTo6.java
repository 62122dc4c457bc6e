/*
 * Runs three upgrade steps in order: it gives the central queue agent a started state if it has
 * none, creates default system parameters through the content property maker, and creates named
 * unit identifiers for every unit of every branch. Identifiers get logic ids from one
 * LogicIdServerManager shared for the whole run, and each identifier is saved on its own before
 * its branch is saved.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.cfm.manager.LogicIdServerManager;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTo6 extends ApplicationUpgrade {

    private Logger log = LoggerFactory.getLogger(UpgradeTo6.class);

    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // Failures while setting the agent state are logged and swallowed, so the later steps
        // still run, while createDefaultBranchUnits lets a QException propagate.
        setAgentStateOnCentralAgent(initManager);
        createDefaultSystemProperties(initManager);
        createDefaultBranchUnits(initManager);
    }

    private void createDefaultSystemProperties(ApplicationInitManager initManager) {
        ContentPropertyMaker contentPropertyMaker = ((SysadmApplicationInitManagerSingleton) initManager).getContentPropertyMaker();
        contentPropertyMaker.createSystemParameters(true);
    }

    private void createDefaultBranchUnits(ApplicationInitManager initManager) throws QException {
        BranchDao branchDao = ((SysadmApplicationInitManagerSingleton) initManager).getBranchDao();
        BranchUnitIdentifierDao branchUnitIdentifierDaoDao = ((SysadmApplicationInitManagerSingleton) initManager).getBranchUnitIdentifierDao();
        LogicIdServerManager logicIdManager = new LogicIdServerManager();
        for (BranchJpa branchItem : branchDao.getAll()) {
            for (BranchUnitJpa unitItem : branchItem.getUnits()) {
                // Creates numberOfUnits identifiers per unit, counting from 1; a unit with zero
                // units creates none.
                for (int i = 1; i <= unitItem.getNumberOfUnits(); i++) {
                    BranchUnitIdentifierJpa identifier = getBranchUnitIdentifier(unitItem, logicIdManager, i);
                    // The instance returned by update is the one added to the unit's identifier
                    // list.
                    identifier = branchUnitIdentifierDaoDao.update(identifier);
                    unitItem.getIdentifiers().add(identifier);
                }
            }
            branchDao.update(branchItem);
        }
    }

    private BranchUnitIdentifierJpa getBranchUnitIdentifier(BranchUnitJpa unitItem, LogicIdServerManager logicIdManager, int nameOffset) {
        BranchUnitIdentifierJpa identifier = new BranchUnitIdentifierJpa();
        final String type = unitItem.getProfileUnit().getGlobalUnit().getUnitTemplate().getUnitType().toString();
        // The id is recorded as used on the same manager right after it is fetched, and that
        // manager is shared across all branches and units of this run.
        Integer logicId = logicIdManager.getNextId(type);
        logicIdManager.addUsedId(type, logicId);
        // Only the first identifier keeps the bare unit name. For example, a unit named "Counter"
        // with three units yields "Counter", "Counter 2" and "Counter 3".
        final String name = unitItem.getName() + (nameOffset > 1 ? " " + nameOffset : "");
        identifier.setName(name);
        identifier.setLogicId(logicId);
        identifier.setBranchUnit(unitItem);
        return identifier;
    }

    private void setAgentStateOnCentralAgent(ApplicationInitManager initManager) {
        try {
            QueueAgentDao queueAgentDao = ((SysadmApplicationInitManagerSingleton) initManager).getQueueAgentDao();
            QueueAgentJpa centralAgent = (QueueAgentJpa)queueAgentDao.findById("central");
            // An agent that already has a state is left untouched.
            if (centralAgent.getAgentState() == null) {
                centralAgent.setAgentState(AgentState.STARTED);
                queueAgentDao.update(centralAgent);
                log.info("Updated agentState of central agent");
            }
        } catch (QException e) {
            log.error("Error when trying to set state of central agent", e);
        }
    }

}
