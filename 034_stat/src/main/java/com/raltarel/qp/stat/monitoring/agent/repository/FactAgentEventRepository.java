package com.raltarel.qp.stat.monitoring.agent.repository;

import com.raltarel.qp.stat.monitoring.agent.dao.FactAgentDaemonEventDAO;
import com.raltarel.qp.stat.monitoring.agent.dao.FactAgentJiqlEventDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentDaemonEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentJiqlEvent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for {@link FactAgentJiqlEvent} and {@link FactAgentDaemonEvent} entities.
 */
@Component
public class FactAgentEventRepository {

    /**
     * These DAOs are field-injected and not final. Spring sets them after construction, so they
     * are null inside the constructor.
     */
    @Autowired
    private FactAgentJiqlEventDAO jiqlEventDAO;

    @Autowired
    private FactAgentDaemonEventDAO daemonEventDAO;

    /**
     * Insert a JIQL event into the fact DB table.
     * 
     * @param event The event to insert.
     * @return the inserted event
     */
    public FactAgentJiqlEvent insertFactEvent(FactAgentJiqlEvent event) {
        // This overload is chosen at compile time by the declared type of the argument. A
        // FactAgentJiqlEvent goes to the JIQL table and a FactAgentDaemonEvent to the daemon
        // table. Neither insert takes a per-agent lock.
        return jiqlEventDAO.insert(event);
    }

    /**
     * Insert a daemon event into the fact DB table.
     * 
     * @param event The event to insert.
     * @return the inserted event
     */
    public FactAgentDaemonEvent insertFactEvent(FactAgentDaemonEvent event) {
        return daemonEventDAO.insert(event);
    }

    /**
     * Find all JIQL agent events that belong to the specified asfAgentStatusKey and dateKey.
     * 
     * @param dateKey The dateKey for the events to find.
     * @param asfAgentStatusKey The asfAgentStatusKey for the events to find.
     * @return List of matching rows.
     */
    public List<FactAgentJiqlEvent> findJiqlAgentEvents(Integer dateKey, Long asfAgentStatusKey) {
        // The query arguments are passed to the DAO in the same order: dateKey first, then
        // asfAgentStatusKey.
        return jiqlEventDAO.findJiqlAgentEvents(dateKey, asfAgentStatusKey);
    }

    /**
     * Find all daemon agent events that belong to the specified asfAgentStatusKey and dateKey.
     * 
     * @param dateKey The dateKey for the events to find.
     * @param asfAgentStatusKey The asfAgentStatusKey for the events to find.
     * @return List of matching rows.
     */
    public List<FactAgentDaemonEvent> findDaemonAgentEvents(Integer dateKey, Long asfAgentStatusKey) {
        return daemonEventDAO.findDaemonAgentEvents(dateKey, asfAgentStatusKey);
    }

    /**
     * Queries the db for the lowest dateKey for a specific asfAgentStatusKey in the JIQL events table.
     * 
     * @param asfAgentStatusKey The agentStatus id to find data for.
     * @return The dateKey of the first row inserted into the JIQL events table for the agent specified by the supplied agent
     *         status id.
     */
    public Integer getDateKeyForFirstJiqlEvent(Long asfAgentStatusKey) {
        // The result is a boxed Integer rather than an int, so callers must not unbox it without a
        // check.
        return jiqlEventDAO.getDateKeyForFirstEvent(asfAgentStatusKey);
    }

    /**
     * Queries the db for the lowest dateKey for a specific asfAgentStatusKey in the daemon events table.
     * 
     * @param asfAgentStatusKey The agentStatus id to find data for.
     * @return The dateKey of the first row inserted into the daemon events table for the agent specified by the supplied agent
     *         status id.
     */
    public Integer getDateKeyForFirstDaemonEvent(Long asfAgentStatusKey) {
        return daemonEventDAO.getDateKeyForFirstEvent(asfAgentStatusKey);
    }

    /**
     * Retrieves the latest jiql event that occurred before the specified date+time for the specified asfAgentStatusKey
     * 
     * @param dateKey The dateKey of the row to look for.
     * @param asfAgentStatusKey The ID of the agent status to look for.
     * @return The matching row or null if none found matching the conditions.
     */
    public FactAgentEvent getPreviousJiqlEvent(Integer dateKey, Long asfAgentStatusKey) {
        // The declared return type is the common FactAgentEvent, so callers can treat JIQL and
        // daemon results alike. It can be cast back to the specific type when needed.
        return jiqlEventDAO.getPreviousJiqlEvent(dateKey, asfAgentStatusKey);
    }

    /**
     * Retrieves the latest daemon event that occurred before the specified date+time for the specified asfAgentStatusKey
     * 
     * @param dateKey The dateKey of the row to look for.
     * @param asfAgentStatusKey The ID of the agent status to look for.
     * @return The matching row or null if none found matching the conditions.
     */
    public FactAgentEvent getPreviousDaemonEvent(Integer dateKey, Long asfAgentStatusKey) {
        // This mirrors getPreviousJiqlEvent but reads the daemon event table.
        return daemonEventDAO.getPreviousDaemonEvent(dateKey, asfAgentStatusKey);
    }

}
