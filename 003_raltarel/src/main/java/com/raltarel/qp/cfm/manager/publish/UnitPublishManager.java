package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Local EJB contract for putting unit details into branch XML and for answering the unit get
 * command.
 */
@Local
public interface UnitPublishManager {

    /**
     * Add detailed information about the available units.
     * 
     * @param branch The parent node to include the units in.
     * @param cfmBranch The CFM branch whose units to serialize.
     */
    void addUnits(JiqlBranchXml branch, BranchJpa cfmBranch) throws QException;
    
    /**
     * Command entry point that returns a Result for the unit get request.
     */
    Result handleCmdUnitGet(Command command) throws QException;

}
