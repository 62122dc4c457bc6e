/*
 * Keeps plugin jars on a non-central agent in step with central in two stages. syncPlugins lists
 * the local plugins directory, sends those names in a GET_PLUGIN_CHECKSUMS media command, and
 * hands the returned resources, with their agent paths set to their central paths, to the content
 * sync manager for download. When a download round reports no failure, allContentIsDownloaded
 * copies each listed jar from under AGENT_HOME/media into AGENT_HOME/lib if lib lacks it or holds
 * an older or differently sized copy. Both methods return at once on the central agent.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncPluginFilesManagerBean implements SyncPluginFilesManager {

    private static final Logger log = LoggerFactory.getLogger(SyncPluginFilesManagerBean.class);
    private CMSManager cmsManager;
    private ContentSyncManager contentSyncManager;

    /**
     * Raw types are suppressed because Command and AgentContentResourceDTO are used here without
     * type arguments.
     */
    @SuppressWarnings("rawtypes")
	@Override
	public void syncPlugins(Integer branchId) {
        // do not allow central to download content
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        log.info("Checking if there are new or changed plugin files that needs to be downloaded");

        // This listing is read before the try block, so an exception from it is not caught by the
        // QException handler below.
        Set<String> filesInDirectory = cmsManager.getFilesInDirectory("plugins");
        try {
            Command pluginsCmd = createCommandGetPluginCheckSums(PropertiesUtil.getAgentId(), filesInDirectory);
            // The reply supplies both the path set and the resource list that are passed together
            // to the download call.
            List<AgentContentResourceDTO> pluginResources = contentSyncManager.requestChecksumsFromCentral(pluginsCmd);
            // Besides collecting paths, this rewrites each resource's agent path to its central
            // path, so the downloaded plugin keeps the same relative path on the agent.
            Set<String> filePaths = getFilePaths(pluginResources);

            contentSyncManager.downloadChangedOrNewFiles(filePaths, pluginResources, ContentType.PLUGIN, branchId);
        } catch (QException e) {
            log.error(e.getMessage());
        }

    }

	@Override
	public void allContentIsDownloaded(boolean failure) {
		// A failed download round leaves lib untouched, so no jar is copied from a possibly
		// incomplete media directory.
		if(failure || PropertiesUtil.isCentralAgent()) {
			return;
		}
    
    	// Both directories are resolved from the AGENT_HOME system property: media is where plugin
    	// jars are read from, lib is where they are copied to.
    	File mediaDir = new File(System.getProperty("AGENT_HOME") + File.separator + "media");
    	File libDir = new File(System.getProperty("AGENT_HOME") + File.separator + "lib");
    	
    	// This check fails before any copy is attempted whenever lib is not a directory, including
    	// when it does not exist.
    	if(!libDir.isDirectory()) {
    		throw new IllegalArgumentException("Expected " + libDir.getName() + " to be a directory, but was a file");
    	}
    	
    	// These are bare file names, kept when they end in .jar after lowercasing and trimming, so
    	// 'Foo.JAR ' is kept; they decide below whether a jar is new or already in lib.
    	List<String> libFiles = Arrays.asList(libDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().trim().endsWith(".jar");
			}
		}));
    	
    	Set<String> filesInPluginDirectory = cmsManager.getFilesInDirectory("plugins");

        for (String pluginJar : filesInPluginDirectory) {
        	// Plugin entries that do not end in .jar are left in media and never copied to lib.
        	if(!pluginJar.trim().toLowerCase().endsWith(".jar")) {
        		continue;
        	}
        	
        	File pluginFile = new File(mediaDir.getAbsolutePath() + File.separator + pluginJar);
        	
        	try {
        		// List.contains is an exact, case-sensitive match, so a plugin named 'a.jar' is
        		// treated as new when lib only holds 'A.jar'.
        		if(!libFiles.contains(pluginJar)) {
        			log.info("Copying new plugin jar: " + pluginJar);
        			FileUtils.copyFileToDirectory(pluginFile, libDir);
        		} else {
        			File existingFile = new File(libDir.getAbsolutePath() + File.separator + pluginJar);
        			// An existing jar is overwritten when either condition holds. Otherwise the
        			// lib copy is kept.
        			if (existingFile.lastModified() < pluginFile.lastModified() || existingFile.length() != pluginFile.length()) {
        				// Example: a 10 KB lib copy modified earlier than a 10 KB media copy is
        				// replaced, while equal sizes with the lib copy newer keep lib as it is.
        				FileUtils.copyFileToDirectory(pluginFile, libDir);
        				log.info("Copied update plugin jar, was newer or changed: " + pluginJar);
        			} else {
        				log.info("Not copying new plugin jar, not newer or changed: " + pluginJar);
        			}
        		}
			} catch (IOException e) {
				// A copy failure is logged for that jar only, and the loop carries on with the
				// remaining plugins.
				log.error("An error occured copying '" + pluginFile.getName() + "' from plugins folder to lib: " + e.getMessage());
			}
    	}
	}

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Command createCommandGetPluginCheckSums(String agentId, Set<String> pluginFiles) throws QException {
        // The command carries the agent id and the names of plugin files already present locally;
        // an empty listing becomes an empty array parameter.
        Command cmd = new QPCommand("GET_PLUGIN_CHECKSUMS", CommandType.MEDIA);
        cmd.setParameter("qAgentId", agentId);
        cmd.setParameter("filePaths", pluginFiles.toArray());

        return cmd;
    }

    @SuppressWarnings("rawtypes")
    private Set<String> getFilePaths(List<AgentContentResourceDTO> agentContentResources) {
        // Each DTO is changed in place; two resources with the same central path give one entry in
        // the returned set, while both stay in the list.
        Set<String> filePaths = new HashSet<String>();

        for (AgentContentResourceDTO agentContentResource : agentContentResources) {
            filePaths.add(agentContentResource.getCentralFilePath());
            agentContentResource.setAgentFilePath(agentContentResource.getCentralFilePath());
        }
        return filePaths;
    }

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }

    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }
}
