/*
 * Implements the variable-service transformer by sending branch variables and global variables
 * down two separate paths. Branch-variable calls go to an injected BranchManager, and the returned
 * domain objects are copied into connector BranchVariable DTOs by the two static helpers.
 * Global-variable calls become QPCommand messages of type GLOBAL_VARIABLE with the verb GET, SET,
 * GETLIST or DELETE, sent through the injected ConnectionManager, and any reply is converted from
 * JSON with JsonUtil. Both managers must be set through their setters before the matching methods
 * are called, since neither field is initialised here.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.connectors.transformers.VariableServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableJiqlServiceTransformerBean implements VariableServiceTransformer {

  /**
   * Every method guards its debug call with isDebugEnabled, so the log call is skipped when debug
   * logging is off.
   */
  private final Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Backs every branch-variable method; null until setBranchManager is called.
   */
  protected BranchManager branchManager;
  
  /**
   * Backs every global-variable method; package-private and null until setConnectionManager is
   * called.
   */
  ConnectionManager connectionManager;
  
  public void setBranchManager(BranchManager branchManager) {
    this.branchManager = branchManager;
  }
  
  public void setConnectionManager(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }

  @Override
  public void setBranchVariable(Integer branchId, BranchVariable branchVariable) throws QException {
    // The DTO is unpacked into its name and value before reaching the manager.
    branchManager.setBranchVariable(branchId, branchVariable.getName(), branchVariable.getValue());
  }

  @Override
  public BranchVariable getBranchVariable(Integer branchId, String name) throws QException {
    if(log.isDebugEnabled()) { 
      log.debug("Get Branch Variable, branch id {}, variable name {}", branchId, name);
    } 
    com.raltarel.qp.jiql.core.domain.BranchVariable jpaBranchVariable = branchManager.getBranchVariable(branchId, name);
    // The domain object's variableName and variableValue become the DTO's name and value.
    return createBranchVariable(jpaBranchVariable);
  }

  @Override
  public List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId) throws QException {
    if(log.isDebugEnabled()) { 
      log.debug("Get Branch Variables, branch id {}", branchId);
    }
    List<com.raltarel.qp.jiql.core.domain.BranchVariable> jpaBranchVariables = branchManager.getBranchVariables(branchId);
    return createBranchVariables(jpaBranchVariables);
  }

  @Override
  public void deleteBranchVariable(Integer branchId, String name) throws QException {
    if(log.isDebugEnabled()) {
      log.debug("Delete Branch Variable, branch id {}, variable name {}", branchId, name);
    }
    branchManager.deleteBranchVariable(branchId, name);
  }

  @Override
  public GlobalVariable getGlobalVariable(String name) throws QException {
    if(log.isDebugEnabled()) {
      log.debug("Get Global Variable, variable name {}", name);
    }
    Command cmd = new QPCommand("GET", CommandType.GLOBAL_VARIABLE);
    // The variable name goes in the globalVariable parameter; SET uses the same key but sends the
    // whole variable as JSON.
    cmd.setParameter("globalVariable", name);
    Result result = connectionManager.sendCommand(cmd);
    // The reply payload is parsed from JSON into a single GlobalVariable.
    return JsonUtil.convert(result.getResult(), GlobalVariable.class);
  }

  @Override
  public void setGlobalVariable(GlobalVariable globalVariable) throws QException {
    if(log.isDebugEnabled()) {
      log.debug("Set Global Variable, variable name {}, value {}", globalVariable.getName(), globalVariable.getValue());
    }
    Command cmd = new QPCommand("SET", CommandType.GLOBAL_VARIABLE);
    cmd.setParameter("globalVariable", JsonUtil.convert(globalVariable));
    // The reply is not read; only the send matters here.
    connectionManager.sendCommand(cmd);
  }

  @Override
  public List<GlobalVariable> getGlobalVariables() throws QException {
    if(log.isDebugEnabled()) {
      log.debug("Get Global Variables");
    }
    Command cmd = new QPCommand("GETLIST", CommandType.GLOBAL_VARIABLE);
    Result result = connectionManager.sendCommand(cmd);
    // The reply is parsed as a GlobalVariable array and returned as a list.
    return JsonUtil.convertArrayResult(result.getResult(), GlobalVariable[].class, GlobalVariable.class);
  }

  @Override
  public void deleteGlobalVariable(String name) throws QException {
    if(log.isDebugEnabled()) {
      log.debug("Delete Global Variable, variable name {}", name);
    }
    Command cmd = new QPCommand("DELETE", CommandType.GLOBAL_VARIABLE);
    cmd.setParameter("globalVariable", name);
    connectionManager.sendCommand(cmd);
  }

  /**
   * Copies name and value from the domain object into a new connector DTO; the argument must not
   * be null because its getters are called directly.
   */
  protected static BranchVariable createBranchVariable(com.raltarel.qp.jiql.core.domain.BranchVariable fromBranchVariable) {
    BranchVariable connectorBranchVariable = new BranchVariable();
    connectorBranchVariable.setName(fromBranchVariable.getVariableName());
    connectorBranchVariable.setValue(fromBranchVariable.getVariableValue());
    return connectorBranchVariable;
  }


  protected static List<BranchVariable> createBranchVariables(List<com.raltarel.qp.jiql.core.domain.BranchVariable> fromBranchVariables) {
    List<BranchVariable> connectorBranchVariables = new ArrayList<BranchVariable>();
    // A null source list yields an empty list rather than null, and the source order is kept.
    if(fromBranchVariables!= null) {
      for (com.raltarel.qp.jiql.core.domain.BranchVariable fromBranchVariable : fromBranchVariables) {
        connectorBranchVariables.add(createBranchVariable(fromBranchVariable));
      }
    }
    return connectorBranchVariables;
  }

}
