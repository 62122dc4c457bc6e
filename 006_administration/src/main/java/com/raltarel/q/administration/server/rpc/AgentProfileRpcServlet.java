/*
 * Serves the admin client's agent-profile screens over GWT RPC: saving, listing, loading and
 * deleting profiles, plus browsing a profile's folder on disk. Profile data goes through
 * AgentProfileManager and is copied field by field into AgentProfileUI objects for the client.
 * Profile folders live under the file service's content directory plus PATH. deleteProfile passes
 * that root to the manager. scanDisc builds a tree from the folder under it, but only after
 * checking that the requested folder resolves inside the root. QException is turned into a
 * QGwtException carrying a message key and the original error code, except in deleteProfile, which
 * drops both.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.elk.cms.api.FileService;
import com.raltarel.q.administration.client.rpc.AgentProfileRpc;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;
import com.raltarel.qp.sysadm.manager.SystemParameterManager;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = {"/Administration/qagentProfiles"})
public class AgentProfileRpcServlet extends RemoteServiceServlet implements AgentProfileRpc {

    // The container injects the three managers; the parameter validator is created directly and is
    // not container-managed.
    @EJB
    private AgentProfileManager agentProfileManager;
    @EJB
    private FileService fileService;
    @EJB
    private SystemParameterManager systemParameterManager;
    
    private SystemParameterValidation systemParameterValidation = new SystemParameterValidationBean();

    // PATH ends with a separator, so a folder name can be appended directly. The content directory
    // is joined to it by plain concatenation, with no separator added between them.
    private final String PATH = "agentProfiles" + File.separator;
    
    @Override
    public AgentProfileUI saveProfile(AgentProfileUI profile, Map<String, String> parameters) throws QGwtException {
        try {
            // Validation runs first, so a QException here stops the save and nothing is stored.
            systemParameterValidation.validateParameters(parameters, systemParameterManager);
            int id = agentProfileManager.saveProfile(profile.getId(), profile.getName(), profile.getFolderName(), parameters, false);
            // The id from the manager is written back into the caller's object, so a new profile
            // comes back with its assigned id.
            profile.setId(id);
            return profile;
        } catch (QException ex) {
            throw new QGwtException("error.agent.profile.save", ex.getErrorCode());
        }
    }

    @Override
    public ListSnapshotUI<AgentProfileUI> getProfiles(boolean isOrderAsc) throws QGwtException {
        try {
            ListSnapshotUI<AgentProfileUI> result = new ListSnapshotUI<>();
            ListSnapshotDto<QueueAgentProfileJpa> found =  agentProfileManager.findProfiles(isOrderAsc);
            for (QueueAgentProfileJpa jpa : found.getSnapshot()) {
                AgentProfileUI ui = new AgentProfileUI();
                ui.setId(jpa.getId());
                ui.setName(jpa.getName());
                ui.setFolderName(jpa.getFolderName());
                ui.setValid(jpa.isValid());
                // A profile counts as used if any agent has it prepared or in use, and only an
                // unused profile is marked deletable.
                boolean used = isUsed(jpa);
                ui.setUsed(used);
                ui.setDeletable(!used);
                result.getSnapshot().add(ui);
            }
            // The total is copied from the manager's result rather than counted from the snapshot
            // built here.
            result.setTotalSize(found.getTotalSize());
           
            return result;
        } catch (QException ex) {
            throw new QGwtException("error.agent.profile.retrieve", ex.getErrorCode());
        }
    }
    
    private boolean isUsed(QueueAgentProfileJpa queueAgent) {
        return !queueAgent.getPreparedAgents().isEmpty() || !queueAgent.getUsingAgents().isEmpty();
    }

    @Override
    public AgentProfileUI getProfile(Integer id) throws QGwtException {
        try {
            QueueAgentProfileJpa jpa = agentProfileManager.getProfile(id);
            AgentProfileUI profile = new AgentProfileUI();
            profile.setId(jpa.getId());
            profile.setName(jpa.getName());
            profile.setFolderName(jpa.getFolderName());
            profile.setValid(jpa.isValid());
            return profile;
        } catch (QException ex) {
            throw new QGwtException("error.agent.profile.retrieve", ex.getErrorCode());
        }
    }

    @Override
    public void deleteProfile(Integer id) throws QGwtException {
        try {
            String mediaDir = fileService.getContentDirectory();
            String path = mediaDir + PATH;
            agentProfileManager.deleteProfile(id, path);
        } catch (QException ex) {
            // The thrown exception has no message key or error code, unlike the other methods.
            throw new QGwtException();
        }
    }
    
    @Override
    public SimpleFileUI scanDisc(String folderName) throws QGwtException {
        SimpleFileUI folder = new SimpleFileUI(SimpleFileUI.FileType.FOLDER, folderName);
        String mediaDir = fileService.getContentDirectory();
        File baseDirectory = new File(mediaDir + PATH);
        File profileDirectory = new File(mediaDir + PATH + folderName);
        // Both paths are made absolute and normalized before comparing, so a name like "../other"
        // resolves outside the root and returns the folder with no children. Path.startsWith
        // compares whole name elements, so a sibling such as "agentProfilesX" also fails. An empty
        // name resolves to the root itself and lists all of it.
        if (isWithin(baseDirectory, profileDirectory)) {
            populateChildren(profileDirectory, folder);
        }
        return folder;
    }

    private boolean isWithin(File baseDirectory, File candidate) {
        try {
            Path basePath = baseDirectory.toPath().toAbsolutePath().normalize();
            Path candidatePath = candidate.toPath().toAbsolutePath().normalize();
            return candidatePath.startsWith(basePath);
        } catch (InvalidPathException ex) {
            return false;
        }
    }
    
    // Walks the tree depth-first, adding each entry to the parent node and recursing into
    // subfolders. A null or missing directory, or one whose listFiles returns null (not a
    // directory or unreadable), leaves the parent without children.
    void populateChildren(File directory, SimpleFileUI parentDir) {
        if (directory != null && directory.exists() && directory.listFiles() != null) {
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    SimpleFileUI childDirectory = new SimpleFileUI(SimpleFileUI.FileType.FOLDER, file.getName());
                    parentDir.getChildren().add(childDirectory);
                    populateChildren(file, childDirectory);
                } else {
                    SimpleFileUI childFile = new SimpleFileUI(SimpleFileUI.FileType.FILE, file.getName());
                    parentDir.getChildren().add(childFile);
                }
            }
        }
    }
    
    @Override
    public void setScanRequired() {
        // Only flags the manager that a media scan is needed; no scan happens in this call.
        agentProfileManager.setMediaScanRequired();
    }

}
