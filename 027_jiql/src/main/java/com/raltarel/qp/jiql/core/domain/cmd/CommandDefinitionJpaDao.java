/*
 * Looks up a command definition by command name and command type through the EntityManager
 * injected from the qp_agent unit.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * DAO for JQL command definitions.
 */
public class CommandDefinitionJpaDao extends JpaDao<CommandDefinitionJpa> implements CommandDefinitionDao {

  @Override
  public CommandDefinitionJpa findByNameAndType(String command, CommandType commandType) throws QException {
    try {
      Query query = getEntityManager().createQuery("select c from CommandDefinitionJpa c where c.commandType = :commandType AND c.command = :command");
      query.setParameter("command", command);
      query.setParameter("commandType", commandType);
      // getSingleResult throws NoResultException when nothing matches, which becomes null below;
      // two or more matches raise an exception that is not caught here.
      CommandDefinitionJpa commandDef = (CommandDefinitionJpa) query.getSingleResult();

      return commandDef;
    } catch (NoResultException e) {
      return null;
    }
  }

  @PersistenceContext(unitName = "qp_agent")
  public void setEntityManager(EntityManager em) {
    this.entityManager = em;
  }
}
