/*
 * Moves queue agents between the database and an export archive. exportQueueAgents loads every
 * agent, wraps each in a QueueAgentJpaExport and hands the list to ExportUtil under the entry name
 * QUEUE_AGENTS. importQueueAgents reads an array back by that same name, rebuilds each entity with
 * makeJpaObject, resets its connection data and stores it through the DAO. deleteOldData and
 * importQueueAgents each run in a new transaction of their own, and both report problems to the
 * ExportImportLogger instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.QueueAgentJpaExport;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class QueueAgentExportManagerBean {

    /**
     * Entry name used by both export and import; the two must match for an import to find what an
     * export wrote.
     */
    public static final String QUEUE_AGENTS = "queueAgents";

    @EJB
    private QueueAgentDao queueAgentDao;

    @EJB
    private QueueAgentProfileDao queueAgentProfileDao;

    public void setQueueAgentDao(QueueAgentDao pQueueAgentDao) {
        queueAgentDao = pQueueAgentDao;
    }

    /**
     * An empty agent table still passes an empty list to ExportUtil.
     */
    public void exportQueueAgents(ZipOutputStream zipOutStream) throws IOException, QException {

        List<QueueAgentJpa> queueAgentList = queueAgentDao.getAll();

        List<QueueAgentJpaExport> queueAgentExportList = new ArrayList<QueueAgentJpaExport>();

        for (QueueAgentJpa queueAgent : queueAgentList) {
            queueAgentExportList.add(new QueueAgentJpaExport(queueAgent));
        }

        ExportUtil.addZipEntryObject(zipOutStream, QUEUE_AGENTS, queueAgentExportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importQueueAgents(String importDir, ExportImportLogger importLogger) {

        // Holds the name of the agent being processed so that a failure log can name it; it stays
        // null if reading the archive itself fails.
        String component = null;
        try {
            QueueAgentJpaExport[] queueAgentExportList = ExportUtil.getImportFromZipFile(importDir,
                    QueueAgentExportManagerBean.QUEUE_AGENTS, QueueAgentJpaExport[].class);

            // A null array means nothing is imported and no success is logged.
            if (queueAgentExportList != null) {

                int count = 0;
                for (int i = 0; i < queueAgentExportList.length; i++) {
                    QueueAgentJpaExport queueAgentExport = queueAgentExportList[i];
                    component = queueAgentExport.getName();
                    QueueAgentJpa queueAgent = makeJpaObject(queueAgentExport);
                    // Runs after makeJpaObject so that it overwrites the state and connect values
                    // just copied from the export.
                    invalidateAgentConnectionStatus(queueAgent);
                    // Stored with update rather than create, with the exported id already set on
                    // the entity.
                    queueAgentDao.update(queueAgent);
                    count++;
                }
                importLogger.logSuccess("Queue Agents", count);
            }
        } catch (Exception e) {
            // Any exception ends the loop at that agent: if the third of five fails, component
            // holds its name and no success count is logged.
            importLogger.logFailure("Queue Agents", component, e);
        }
    }

    /**
     * Only the agent whose id is "central" keeps its exported state and connect times; every other
     * agent is set to UNKNOWN and has both connect values cleared.
     */
    protected void invalidateAgentConnectionStatus(QueueAgentJpa queueAgent) {
        if (!queueAgent.getId().equals("central")) {
            queueAgent.setAgentState(AgentState.UNKNOWN);
            queueAgent.setJiqlConnect(null);
            queueAgent.setDaemonConnect(null);
        }
    }

    /**
     * Copies id, name, state, versions and connect and disconnect values; the prepared profile,
     * its state and the current profile are always set to null, so an imported agent refers to no
     * profile.
     */
    public QueueAgentJpa makeJpaObject(QueueAgentJpaExport export) throws QException {

        QueueAgentJpa queueAgent = new QueueAgentJpa();

        queueAgent.setId(export.getId());
        queueAgent.setName(export.getName());
        queueAgent.setAgentState(export.getAgentState());
        queueAgent.setJiqlVersion(export.getJiqlVersion());
        queueAgent.setJiqlDisconnect(export.getJiqlDisconnect());
        queueAgent.setJiqlConnect(export.getJiqlConnect());
        queueAgent.setDaemonVersion(export.getDaemonVersion());
        queueAgent.setDaemonDisconnect(export.getDaemonDisconnect());
        queueAgent.setDaemonConnect(export.getDaemonConnect());
        queueAgent.setPreparedProfileState(null);
        queueAgent.setPreparedProfile(null);
        queueAgent.setCurrentProfile(null);

        return queueAgent;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            queueAgentDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Queue Agents", e);
        }
    }

    public void setQueueAgentProfileDao(QueueAgentProfileDao pQueueAgentProfileDao) {
        queueAgentProfileDao = pQueueAgentProfileDao;
    }
}
