package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * DAO for JQL command definitions.
 */
public interface CommandDefinitionDao extends Dao<CommandDefinitionJpa> {

  /**
   * Finds a command definition.
   *
   * @param command the name of the command.
   * @param commandType the type of command to find.
   * @return a command definition, or {@code null} if not found.
   * @throws QException if the lookup fails.
   */
  CommandDefinitionJpa findByNameAndType(String command, CommandType commandType) throws QException;
}
