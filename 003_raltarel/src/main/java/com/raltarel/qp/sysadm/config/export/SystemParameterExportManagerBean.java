/*
 * Exports and imports system parameter values, translating the agent profile each value belongs to
 * between a numeric id in the database and a profile name in the archive. Export skips the shared
 * excluded ids, resolves each parameter's profile id to a profile and records that profile's name.
 * Import reads the items back, looks up the parameter definition by id and the profile by name,
 * and builds a composite key from both. Because the key holds the definition entity, definitions
 * must already exist when this import runs. deleteOldData removes every non-excluded parameter.
 */
package com.raltarel.qp.sysadm.config.export;

import com.raltarel.qp.cfm.export.domain.SystemParameterJpaExport;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.param.SystemParameterDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.param.SystemParameterPK;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SystemParameterExportManagerBean {

    @EJB
    private SystemParameterDao systemParameterDao;

    @EJB
    private SystemParameterDefinitionDao systemParameterDefintionDao;

    @EJB
    private QueueAgentProfileDao queueAgentProfileDao;

    private static String LOG_IDENTIFIER = "System Parameters";
    /**
     * Entry name shared by export and import of parameter values.
     */
    private static String FILE_NAME = "systemParameters";

    public void exportSystemParameters(ZipOutputStream zipOutStream) throws QException {
        List<SystemParameterJpa> systemParameters = systemParameterDao.getAll();
        List<SystemParameterJpaExport> export = new ArrayList<SystemParameterJpaExport>();
        Set<String> excludedParameters = SystemParameterExportCommon.getParameterKeysExcludedFromExport();
        for (Iterator<SystemParameterJpa> iter = systemParameters.iterator(); iter.hasNext();) {
            SystemParameterJpa systemParameter = iter.next();
            if (!excludedParameters.contains(systemParameter.getId())) {
                // A failed or empty lookup gives null here, which setAgentProfileName turns into a
                // null name on the export item.
                QueueAgentProfileJpa queueAgentProfile = getQueueAgentFromId(systemParameter.getProfileId());
                SystemParameterJpaExport exportItem = new SystemParameterJpaExport(systemParameter);
                setAgentProfileName(exportItem, queueAgentProfile);
                export.add(exportItem);
            }
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, export);
    }

    /**
     * Stores the profile name, or null when no profile was found; on import a null name makes the
     * value fall back to the default profile id.
     */
    private void setAgentProfileName(SystemParameterJpaExport exportItem, QueueAgentProfileJpa queueAgentProfile) {
        if (null != queueAgentProfile) {
            exportItem.setAgentProfileName(queueAgentProfile.getName());
        } else {
            exportItem.setAgentProfileName(null);
        }
    }

    /**
     * Runs in its own transaction when called through the container, apart from the definition
     * import that must run before it.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSystemParameters(String importDir, ExportImportLogger importLogger) {
        try {
            SystemParameterJpaExport[] parameters = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, SystemParameterJpaExport[].class);
            if (null != parameters) {
                int count = 0;
                for (SystemParameterJpaExport exportItem : parameters) {
                    // If the definition lookup inside throws, the loop stops: the remaining items
                    // are skipped and only a failure is logged, with no count.
                    SystemParameterJpa parameterItem = makeSystemParameterJpa(exportItem);
                    systemParameterDao.create(parameterItem);
                    count++;
                }
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * Turns a QException from the lookup into null, so callers test for null instead of catching.
     */
    public QueueAgentProfileJpa getQueueAgentFromId(Integer id) {
        try {
            return (QueueAgentProfileJpa) queueAgentProfileDao.findById(id);
        } catch (QException e) {
            return null;
        }
    }

    /**
     * Same null-on-QException rule as the id lookup, used on import to map an archived name back
     * to a local profile.
     */
    public QueueAgentProfileJpa getQueueAgentFromName(String name) {
        try {
            return queueAgentProfileDao.findByName(name);
        } catch (QException e) {
            return null;
        }
    }

    /**
     * The definition id must match a definition already in this database, because it is resolved
     * through findById and stored inside the primary key. A QException from that lookup propagates
     * to importSystemParameters.
     */
    protected SystemParameterJpa makeSystemParameterJpa(SystemParameterJpaExport exportItem) throws QException {
        SystemParameterJpa parameter = new SystemParameterJpa();

        SystemParameterDefinitionJpa parameterDefinition = (SystemParameterDefinitionJpa) systemParameterDefintionDao.findById(exportItem
                .getSystemParameterDefinitionId());
        SystemParameterPK primaryKey = getPrimaryKey(parameterDefinition, exportItem.getAgentProfileName());
        parameter.setPrimaryKey(primaryKey);
        parameter.setValue(exportItem.getValue());

        return parameter;
    }

    /**
     * The key is composite: the definition entity plus the profile id resolved from the archived
     * name.
     */
    private SystemParameterPK getPrimaryKey(SystemParameterDefinitionJpa systemParameterDefinition, String agentProfileName) {
        SystemParameterPK primaryKey = new SystemParameterPK();
        primaryKey.setSystemParameterDefinition(systemParameterDefinition);
        Integer agentProfileId = getAgentProfileIdFromName(agentProfileName);
        primaryKey.setProfileId(agentProfileId);
        return primaryKey;
    }

    /**
     * Starts from QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID and replaces it only when the
     * name resolves. For example, a name matching a local profile with id 7 gives 7. A null name,
     * an unknown name or a lookup error all give the default id, so the value is kept but attached
     * to the default profile.
     */
    private Integer getAgentProfileIdFromName(String agentProfileName) {
        Integer agentProfileId = QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID;
        if (null != agentProfileName) {
            QueueAgentProfileJpa agentProfile = getQueueAgentFromName(agentProfileName);
            if (null != agentProfile) {
                agentProfileId = agentProfile.getId();
            }
        }
        return agentProfileId;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Excluded ids are kept, matching export, which never writes them.
            Set<String> excludedParameters = SystemParameterExportCommon.getParameterKeysExcludedFromExport();
            List<SystemParameterJpa> parameters = systemParameterDao.getAll();
            for (Iterator<SystemParameterJpa> iter = parameters.iterator(); iter.hasNext();) {
                SystemParameterJpa parameterItem = iter.next();
                if (!excludedParameters.contains(parameterItem.getId())) {
                    systemParameterDao.delete(parameterItem);
                }
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    public void setSystemParameterDefintionDao(SystemParameterDefinitionDao systemParameterDefintionDao) {
        this.systemParameterDefintionDao = systemParameterDefintionDao;
    }

    public void setQueueAgentProfileDao(QueueAgentProfileDao queueAgentProfileDao) {
        this.queueAgentProfileDao = queueAgentProfileDao;
    }

}
