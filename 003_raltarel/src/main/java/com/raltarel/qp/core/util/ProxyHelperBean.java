/*
 * Resolves branches and the queue agent behind each branch, and sends commands to a queue engine
 * over the web-socket server. Branch lookups go through the injected BranchDao, agent id and
 * version are read from the branch's queue agent, and send hands the command to
 * WebSocketServer.sendCommand and casts the reply to QPResult. Each lookup turns a missing value
 * into a QException with its own code instead of returning null.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Helper class for operations common to all REST-proxies.
 * 
 */
@Stateless
@Local(ProxyHelper.class)
public class ProxyHelperBean implements ProxyHelper {

   @EJB
   BranchDao branchDao;
   
   @EJB
   private WebSocketServer webSocketServer;
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String getQueueEngineId(Integer branchId) throws QException {
      // Going through getBranch means an unknown id fails with E3439 before the agent id is ever
      // checked.
      final BranchJpa branch = getBranch(branchId);
      final String qAgentId = branch.getQueueAgent().getId();
      if (qAgentId == null) {
         // The branch id, made into text by string concatenation, is the only message argument.
         throw new QException(QExceptionCode.E3440, new String[]{"" + branch.getId()});
      }
      return qAgentId;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getQueueEngineId(BranchJpa branch) throws QException {
      String qAgentId = branch.getQueueAgent().getId();
      if (qAgentId == null) {
         throw new QException(QExceptionCode.E3440, new String[]{"" + branch.getId()});
      }
      return qAgentId;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getQueueEngineVersion(BranchJpa branch) throws QException {

      String jiqlVersion = branch.getQueueAgent().getJiqlVersion();
      // Same pattern as the id lookups, but a missing version is reported with E3444.
      if (jiqlVersion == null) {
         throw new QException(QExceptionCode.E3444, new String[]{"" + branch.getId()});
      }
      return jiqlVersion;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public BranchJpa getBranch(Integer branchId) throws QException {
      final BranchJpa branch = branchDao.getBranch(branchId);
      if (branch == null) {
         throw new QException(QExceptionCode.E3439, new String[]{"" + branchId});
      }
      return branch;
   }

   /**
    * Send a command to the Queue engine with the specified ID.
    * @param cmd - the Command to send
    * @param queueEngineId ID of the Queue Engine
    * @return QPResult 
    * @throws QException if something goes bad.
    */
   @Override
   public QPResult send(Command cmd, String queueEngineId) throws QException {
      // The cast assumes the server answers every command with a QPResult; ProxyUtil reads the
      // payload from it through getResult.
      return (QPResult) webSocketServer.sendCommand(queueEngineId, cmd);
   }
   
   /**
    * Replaces the injected server, so another WebSocketServer can be set without container
    * injection.
    */
   public void setWebSocketServer(WebSocketServer webSocketServer) {
      this.webSocketServer = webSocketServer;
   }
}
