/*
 * On an agent that is not central, brings unit template (UTT) content files into line with central
 * and clears out template files that are no longer used. syncUttFiles gets the branch's template
 * names and builds a MEDIA command asking central for checksums of those template directories
 * under the configured content path. It then sets each returned resource's agent path to its
 * central path and passes the paths and resources to the content sync manager, which downloads new
 * or changed files. deleteUnusedUttContent removes every file under the content path that is not
 * in some known template's directory. Both public methods read the content path, so the system
 * parameter cache must be injected before either runs.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Initiates the syncronisation of UTT content files with the central.
 * If the files differ with the central files they will be downloaded
 * to the agent
 */
public class SyncUttFilesManagerBean implements SyncUttFilesManager {

    /**
     * The logger is keyed to the interface class, so this bean's messages appear under the
     * SyncUttFilesManager category.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncUttFilesManager.class);
    private ContentSyncManager contentSyncManager;
    private CMSManager cmsManager;
    private UnitManager unitManager;
    private SystemParameterCache systemParameterCache;
    
    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }

    @Autowired
    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    @Override
    public void syncUttFiles(String agentId, Integer branchId) {
        
        // A central agent holds the master copy, so there is nothing to download.
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }
        log.info("Checking if there are new or changed UTT content that needs to be downloaded for branch {}", branchId);
        // Catching Throwable means no failure, including an Error, ever reaches the caller; a
        // failed sync only shows up in the log.
        try {
            Set<String> unitTemplates = unitManager.getUnitTemplates(branchId);
            // A null or empty template set skips the central request and the download.
            if (unitTemplates != null && unitTemplates.size() > 0) {
                Command cmd = createCommandGetUttCheckSums(agentId, unitTemplates);
                List<AgentContentResourceDTO> agentContentResources = contentSyncManager.requestChecksumsFromCentral(cmd);
                // Besides collecting the paths, this call rewrites each resource's agent path, so
                // it must run before the resources are handed to the download step.
                Set<String> filePaths = getFilePaths(agentContentResources);
                contentSyncManager.downloadChangedOrNewFiles(filePaths, agentContentResources, ContentType.UTT, branchId);
                    
            }
        } catch (Throwable e) {
            // Exceptions are logged with the QP-formatted stack trace; other Throwables are logged
            // as they are.
            if(e instanceof Exception) {
                log.error("Failed to synchronise UTT content, "+e.getMessage(), QException.getQPStackTrace((Exception) e));
            } else {
                log.error("Failed to synchronise UTT content, "+e.getMessage(), e);
            }
        }
    }
    
    private Command createCommandGetUttCheckSums(String agentId, Set<String> unitTemplates) throws QException {
        String unitTemplateContentPath = getUnitTemplateContentPath();
        // The set sent to central comes from the template names combined with the configured
        // content path, not from the bare names.
        Set<String> templateDirectories = ContentPathUtil.addRelativePathToContent(unitTemplates, unitTemplateContentPath);
        Command cmd = new QPCommand("GET_UNIT_TEMPLATE_CHECKSUMS", CommandType.MEDIA);
        cmd.setParameter("qAgentId", agentId);
        // The paths go to the command as an Object array, not as a Set.
        cmd.setParameter("filePaths", templateDirectories.toArray());
        return cmd;
    }
    
    /**
     * Duplicate central paths collapse into one entry of the set, while every resource still has
     * its agent path set to its central path, so files land at the same relative location as on
     * central. An empty list gives an empty set, and a null list throws a NullPointerException
     * that syncUttFiles catches.
     */
    private Set<String> getFilePaths(List<AgentContentResourceDTO> agentContentResources) {
        Set<String> filePaths = new HashSet<String>();
        for (AgentContentResourceDTO agentContentResource : agentContentResources) {
            filePaths.add(agentContentResource.getCentralFilePath());
            agentContentResource.setAgentFilePath(agentContentResource.getCentralFilePath());
        }
        return filePaths;
    }
    
    private String getUnitTemplateContentPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.unitTemplatesContentPath");
    }
    
    @Override
    public void deleteUnusedUttContent() throws QException {
        // Unlike syncUttFiles, this uses every template, not one branch's, and any QException
        // reaches the caller.
        Set<String> unitTemplates = unitManager.getAllUnitTemplates();
        Set<String> filesToKeep = new HashSet<String>();
        String unitTemplateContentPath = getUnitTemplateContentPath();
        
        // With a null template set, filesToKeep stays empty, so every file found under the content
        // path is removed.
        if (unitTemplates != null) {
            for (String unitTemplateName : unitTemplates) {
                filesToKeep.addAll(cmsManager.getFilesInDirectory(unitTemplateContentPath + File.separator + unitTemplateName));
            }
        }
        Set<String> exisitingFiles = cmsManager.getFilesInDirectory(unitTemplateContentPath);
        // removeAll matches by string equality, so a file is kept only if its path from a
        // template's directory is identical to its path from the root listing.
        exisitingFiles.removeAll(filesToKeep);
        
        for (String file : exisitingFiles) {
            cmsManager.removeFile(file);
        }
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
    
}
