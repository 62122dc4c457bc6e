package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.api.connectors.dto.FileInfo;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class AgentLogJpaDao extends JpaDao<AgentLogJpa> implements AgentLogDao {

    /**
     * Returns the size of the supplied log file. If the log entry cannot be found or a db error occurs
     * a 0 (zero) will be returned.
     * @param logId
     * @return the size of the log file or 0 if the log file could not be resolved.
     */
    @Override
    public Integer getSize(String logId) {
        // Starts at 0, so a missing row, a null size or a failed query all return 0 instead of
        // throwing.
        Integer size = 0;
        try {
            Integer dbSize = (Integer) getEntityManager().createQuery("SELECT l.size FROM AgentLogJpa l WHERE l.id = :id").setParameter("id", logId).getSingleResult();
            size = dbSize != null ? dbSize.intValue() : 0;
        } catch (NoResultException nre) {
            if (log.isDebugEnabled()) {
                log.debug("No log entry found for log entry id {}", logId);
            }
        } catch (RuntimeException rte) {
            // Other runtime failures are logged and swallowed; callers cannot tell them from a
            // missing log.
            log.error("Could not read log size for log entry id {} : {}", logId, rte.getMessage());
        }
        return size;
    }

    /**
     * Returns an InputStream for a supplied log file id. If the log file cannot be found
     * or cannot be read a QException will be thrown.
     * @param logId
     * @return an InputStream to the supplied log file.
     */
    @Override
    public InputStream getBinaryStream(String logId) throws QException {
        try {
            // This loads the whole blob into memory; the returned stream only wraps that array.
            byte[] file = (byte[]) getEntityManager().createQuery("SELECT l.file FROM AgentLogJpa l WHERE l.id = :id").setParameter("id", logId).getSingleResult();
            return new ByteArrayInputStream(file);
        } catch (NoResultException nre) {
            // Error messages carry only the file-name part of the id, without the agent prefix.
            throw new QException(QExceptionCode.E1060, new String[]{AgentLogJpa.getLogFileName(logId)});
        } catch (RuntimeException rte) {
            throw new QException(QExceptionCode.E1061, new String[]{AgentLogJpa.getLogFileName(logId), rte.getMessage()});
        }
    }

    /**
     * Returns all fetched log files to an agent. If no files are available, an empty list
     * will be returned.
     *
     * @param agentId - the agent id to fetch log files for.
     * @return a list of log file descriptions for the supplied agent id.
     */
    @Override
    public List<FileInfo> getFetchedLogFiles(String agentId) {
        // Stays null if the query fails, giving an empty list below. A failure while mapping rows
        // instead returns the entries mapped so far.
        List<FileInfo> fileInfos = null;
        try {
            // log ids are "<agentId>$<logName>", so match on the separator too
            List logEntries = getEntityManager().createQuery("SELECT l.id, l.size, l.timeStamp FROM AgentLogJpa l WHERE l.id like :id")
                    .setParameter("id", agentId.concat("$%"))
                    .getResultList();
            fileInfos = new ArrayList<FileInfo>(logEntries.size());
            for (Object row : logEntries) {
                Object[] logEntry = (Object[]) row;
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(AgentLogJpa.getLogFileName((String) logEntry[0]));
                // Read through Number so any numeric type the provider returns works. A null size
                // throws here and ends the loop.
                fileInfo.setSize(((Number) logEntry[1]).intValue());
                fileInfo.setModifiedDate((String) logEntry[2]);
                fileInfos.add(fileInfo);
            }
        } catch (Throwable rte) {
            log.error("Could not list log entries for agent id {} : {}", agentId, rte.getMessage());
        }
        return fileInfos == null ? Collections.<FileInfo>emptyList() : fileInfos;
    }

    @Override
    public void deleteLogsForAgent(String agentId) throws QException {
        try {
            // Bulk JPQL delete by agent relation: rows with no agent set are kept. It bypasses the
            // persistence context, so AgentLogJpa instances already loaded stay stale.
            final String jpql = "DELETE FROM AgentLogJpa a WHERE a.agent.id = :agentId";
            Query query = entityManager.createQuery(jpql);
            query.setParameter("agentId", agentId);
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Binds this dao to the qp_central persistence unit.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

}
