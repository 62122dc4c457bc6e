/*
 * Installs agent profiles shipped as zip files in the content directory's agentProfiles folder and
 * manages per-profile directories. installDefaultAgentProfiles lists zips named for the current
 * build version, saves each unknown one as a profile through AgentProfileManager, unpacks it
 * through MediaManager, deletes the zip, then has ProfileAgentConfigurationUpdater refresh its
 * settings. The other methods create, clear and delete directories under agentProfiles in the
 * content or temp directory, each resolved through one containment check, and unpack zip streams
 * into them.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.core.domain.about.AboutQPManager;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(AgentProfileInstaller.class)
public class AgentProfileInstallerBean implements AgentProfileInstaller {

    @EJB
    private AboutQPManager aboutQPManager;

    @EJB
    private AgentProfileManager agentProfileManager;

    @EJB
    private FileService fileService;

    @EJB
    private MediaManager mediaManager;

    @EJB
    private ProfileAgentConfigurationUpdater profileAgentConfUpdater;

    private static final Logger log = LoggerFactory.getLogger(AgentProfileInstallerBean.class);

    /**
     * Ends with the separator so a profile or folder name can be appended directly to form a child
     * path.
     */
    public static final String AGENT_PROFILE_DIR = "agentProfiles" + File.separator;

    /**
     * A QException while listing the folder aborts the whole run and is only logged; per-profile
     * failures are logged inside installDefaultAgentProfile, so updateSettings still runs for
     * every listed name, including names skipped as already installed.
     */
    @Override
    public void installDefaultAgentProfiles() {

        try {
            List<String> agentProfiles = getAgentProfilesToInstall();

            for (String agentProfileName : agentProfiles) {
                installDefaultAgentProfile(agentProfileName);
                profileAgentConfUpdater.updateSettings(agentProfileName);
            }
        } catch (QException e) {
            log.error("Unable to install default agent profiles : ", e);
        }
    }

    /**
     * Only plain files are kept, and each name loses its four-character ".zip" suffix; e.g. with
     * build version 5.2.0, 5.2.0-basic.zip yields 5.2.0-basic, while 5.1.0-basic.zip and a folder
     * named 5.2.0.zip are ignored.
     */
    public List<String> getAgentProfilesToInstall() throws QException {
        String agentProfileDir = fileService.getContentDirectory() + AGENT_PROFILE_DIR;

        File folder = new File(agentProfileDir);
        List<String> defaultProfiles = new ArrayList<String>();

        File[] files = folder.listFiles();
        // No profile directory means there is nothing to install
        if (files == null) {
            return defaultProfiles;
        }

        for (final File fileItem : files) {
            if (!fileItem.isDirectory() && isDefaultAgentProfileName(fileItem.getName())) {
                String profileName = getProfileNameFromFileName(fileItem);
                defaultProfiles.add(profileName);
            }
        }

        return defaultProfiles;
    }

    private String getProfileNameFromFileName(File fileItem) {
        String fileName = fileItem.getName();
        // Cutting four characters relies on callers passing only names that end in ".zip", as
        // isDefaultAgentProfileName ensures.
        return fileName.substring(0, fileName.length() - 4);
    }

    public boolean isDefaultAgentProfileName(String filename) {
        String buildVersion = aboutQPManager.getBuildVersion();
        // Files whose names start with a different version are never installed and remain in the
        // folder.
        return filename.startsWith(buildVersion) && filename.endsWith(".zip");
    }

    protected void installDefaultAgentProfile(String profileName) {
        InputStream profileStream = null;
        try {
            // Presence is judged only by an exact, case-sensitive match against the names of all
            // existing profiles.
            if (!isDefaultAgentInstalled(profileName)) {
                log.debug("Installing agent profile : " + profileName);
                // The zip is opened before the profile record is saved, so a missing file lands in
                // the FileNotFoundException branch without creating a profile.
                profileStream = getDefaultAgentProfileStream(profileName);
                agentProfileManager.saveProfile(null, profileName, profileName, new HashMap<>(), true);
                mediaManager.createProfileDirectory(profileStream, profileName);
                // Deleting the zip after unpacking keeps later runs from finding it again; if
                // unpacking fails, the zip stays but the profile is already saved, so a later run
                // skips it as installed.
                deleteDefaultAgentProfile(profileName);
            } else {
                log.debug("Skipping installation of default agent (" + profileName + ") - already installed");
            }
        } catch (FileNotFoundException e) {
            log.debug("Default agent profile file not found : " + profileName);
        } catch (QException | IOException e) {
            log.error("Error installing default agent profile (" + profileName + ") : " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(profileStream);
        }
    }

    private boolean isDefaultAgentInstalled(String profileName) throws QException {
        List<IdAndNameDTO> allProfiles = agentProfileManager.getAllProfiles();

        for (IdAndNameDTO profileItem : allProfiles) {
            if (profileItem.getName().equals(profileName)) {
                return true;
            }
        }

        return false;
    }

    protected InputStream getDefaultAgentProfileStream(String profileName) throws FileNotFoundException, QException {
        String filePath = getDefaultProfileFilePath(profileName);
        return new FileInputStream(filePath);
    }

    private void deleteDefaultAgentProfile(String profileName) throws QException {
        String path = getDefaultProfileFilePath(profileName);
        File file = new File(path);
        file.delete();
    }

    /**
     * e.g. profile 5.2.0-basic resolves to the content directory plus
     * agentProfiles/5.2.0-basic.zip, the same file the listing found.
     */
    private String getDefaultProfileFilePath(String profileName) throws QException {
        String mediaDir = fileService.getContentDirectory();
        return mediaDir + AGENT_PROFILE_DIR + profileName + ".zip";
    }

    /**
     * An existing directory keeps its files and only has its checksums dropped through
     * MediaManager, and mkdirs then creates the path if needed. A folderName that resolves outside
     * agentProfiles throws IOException before anything on disk changes.
     */
    @Override
    public File createProfileDirectory(String folderName) throws QException, IOException {
        String mediaDir = fileService.getContentDirectory();
        File profileDirectory = resolveProfileDirectory(mediaDir, folderName);
        if (profileDirectory.exists()) {
            mediaManager.removeChecksums(profileDirectory);
        }
        profileDirectory.mkdirs();

        return profileDirectory;
    }

    /**
     * Unlike createProfileDirectory, an existing directory here is first deleted with all its
     * contents, so the caller gets a freshly created directory under the system temp path.
     */
    @Override
    public File createTempProfileDirectory(String folderName) throws QException, IOException {
        String tempDir = System.getProperty("java.io.tmpdir");
        File tempProfileDirectory = resolveProfileDirectory(tempDir, folderName);
        if (tempProfileDirectory.exists()) {
            FileUtils.deleteDirectory(tempProfileDirectory);
        }
        tempProfileDirectory.mkdirs();

        return tempProfileDirectory;
    }

    /**
     * Entry names are collected in archive order, directory entries included, and FileUtil.unzip
     * writes each entry under directory. An IOException becomes QException E1062 carrying its
     * message, and closing the ZipInputStream in finally also closes the caller's inputStream.
     */
    @Override
    public List<String> extractAndReturnFilePaths(InputStream inputStream, File directory) throws QException {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            List<String> paths = new ArrayList<>();
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                paths.add(zipEntry.getName());
                FileUtil.unzip(zipInputStream, zipEntry, directory);
            }

            return paths;
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1062, new String[]{e.getMessage()});
        } finally {
            IOUtils.closeQuietly(zipInputStream);
        }
    }

    /**
     * Resolution errors, such as a name escaping agentProfiles, and deletion failures are logged
     * instead of thrown.
     */
    @Override
    public void removeProfileDirectorySilent(String folderName) {
        try {
            String mediaDir = fileService.getContentDirectory();
            File profileDirectory = resolveProfileDirectory(mediaDir, folderName);
            removeProfileDirectoryIfExists(profileDirectory);
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Rejects folder names such as ../other that would leave agentProfiles: both paths are made
     * canonical and the target must start with the base plus a separator. The trailing separator
     * stops a sibling such as agentProfilesOld from passing as a prefix match.
     */
    private File resolveProfileDirectory(String baseDir, String folderName) throws IOException {
        File base = new File(baseDir + AGENT_PROFILE_DIR);
        File profileDirectory = new File(baseDir + AGENT_PROFILE_DIR + folderName);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!profileDirectory.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid profile directory name: " + folderName);
        }
        return profileDirectory;
    }

    /**
     * Deletes the directory recursively; a missing directory is not an error.
     */
    @Override
    public void removeProfileDirectoryIfExists(File profileDirectory) throws IOException {
        if (profileDirectory.exists()) {
            FileUtils.deleteDirectory(profileDirectory);
        }
    }

    public void setAboutQPManager(AboutQPManager aboutQPManager) {
        this.aboutQPManager = aboutQPManager;
    }

    public void setAgentProfileManager(AgentProfileManager agentProfileManager) {
        this.agentProfileManager = agentProfileManager;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public void setProfileAgentConfUpdater(ProfileAgentConfigurationUpdater profileAgentConfUpdater) {
        this.profileAgentConfUpdater = profileAgentConfUpdater;
    }
}
