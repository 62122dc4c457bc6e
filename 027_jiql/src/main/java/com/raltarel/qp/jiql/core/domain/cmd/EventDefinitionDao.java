package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * DAO for JQL event definitions.
 */
public interface EventDefinitionDao extends Dao<EventDefinitionJpa> {

  /**
   * Finds all event definition with a given event type.
   *
   * @param eventType a {@link com.raltarel.qp.api.event.EventType enun} used to filter the events by type.
   * @return the list defined event definitions.
   * @throws QException if the lookup fails.
   */
  List<EventDefinitionJpa> find(EventType eventType) throws QException;

  /**
   * Finds an event definition with a given event name and type.
   *
   * @param eventName the event name to find as a {@code String}.
   * @param eventType the event type.
   * @return the event definition, or {@code null} if not found.
   * @throws QException if the lookup fails.
   */
  EventDefinitionJpa findByNameAndType(String eventName, EventType eventType) throws QException;
}
