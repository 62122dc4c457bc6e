/*
 * Queries event definitions by event type, or by event name and type together, through the
 * EntityManager injected from the qp_agent unit.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * DAO for JQL event definitions.
 */
public class EventDefinitionJpaDao extends JpaDao<EventDefinitionJpa> implements EventDefinitionDao {

  @Override
  public List<EventDefinitionJpa> find(EventType eventType) {
    Query query = getEntityManager().createQuery("select e from EventDefinitionJpa e where e.eventType = :eventType");
    query.setParameter("eventType", eventType);

    // Returns every definition of that type; no match gives an empty list, not null.
    return (List<EventDefinitionJpa>) query.getResultList();
  }

  @Override
  public EventDefinitionJpa findByNameAndType(String eventName, EventType eventType) throws QException {
    try {
      Query query = getEntityManager().createQuery("select e from EventDefinitionJpa e where e.eventType = :eventType AND e.eventName = :eventName");
      query.setParameter("eventName", eventName);
      query.setParameter("eventType", eventType);
      // An absent name and type pair raises NoResultException and maps to null; a second match
      // raises a non-unique exception that passes through.
      EventDefinitionJpa eventDef = (EventDefinitionJpa) query.getSingleResult();

      return eventDef;
    } catch (NoResultException e) {
      return null;
    }
  }

  @PersistenceContext(unitName = "qp_agent")
  public void setEntityManager(EntityManager em) {
    this.entityManager = em;
  }
}
