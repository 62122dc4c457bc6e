package com.raltarel.qp.core.util;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;

/**
 * Local view used by the REST proxies to find a branch, the queue agent handling it and that
 * agent's version, and to send commands to the agent. In the bean in this package, lookups report
 * absence by throwing QException instead of returning null, so callers never need null checks.
 */
public interface ProxyHelper {
   /**
    * Find a QueueAgent's QPID by providing its Branch id.
    * 
    * @param branchId - id of the Branch managed by the QueueAgent.
    * @return QPID of the QueueAgent responsible for the Branch.
    * @throws QException If no QueueAgent can be found.
    */
   public String getQueueEngineId(Integer branchId) throws QException;

   /**
    * Get the queue engine id of the Jiql handling a branch.
    * 
    * @param branch the branch entity
    * @return the queue engine id handling the branch
    * @throws QException If no QueueAgent can be found.
    */
   public String getQueueEngineId(BranchJpa branch) throws QException;

   /**
    * Get the queue engine version of the Jiql handling a branch.
    * 
    * @param branch the branch entity
    * @return version of the QueueAgent handling the branch
    * @throws QException If no QueueAgent or version can be found.
    */
   public String getQueueEngineVersion(BranchJpa branch) throws QException;

   /**
    * Find a Branch entity by providing its ID.
    * 
    * @param branchId - id for the branch you want to find.
    * @return a Branch object representing the branch with the specified id.
    * @throws QException If no branch can be found.
    */
   public BranchJpa getBranch(Integer branchId) throws QException;

   /**
    * Send a command to the Queue engine and return the Result of the
    * command execution to the caller.
    * 
    * @param cmd - The Command to send.
    * @param queueEngineId ID of the target Queue Engine.
    * @return QPResult
    * @throws QException if something goes bad.
    */
   public QPResult send(Command cmd, String queueEngineId) throws QException;
}
