package com.raltarel.qp.sysadm.validation;

import com.raltarel.qp.core.util.FileUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that holds logic for validating import of Agent profiles.
 *
 */
public class AgentProfileFileStructureValidator {

    /**
     * Create and populate a set with all files and folders that are required
     * in an Agent profile. Folder entries end with a slash.
     *
     * @return Set of file and folder paths
     */
    protected Set<String> getRequiredStructure() {
        // A fresh set is built on every call, so the removals made while validating never carry
        // over to later calls. Duplicate paths collapse into one entry.
        Set<String> result = new HashSet<>();
        // add all required folders
        addPath(result, "agent/");
        // No trailing slash, so the war is expected as a file entry rather than a folder.
        addPath(result, "agent/jiql.war");
        addPath(result, "agent/lib/");
        addConfStructure(result);
        addLangStructure(result);
        addSecurityStructure(result);

        return result;
    }

    private void addSecurityStructure(Set<String> result) {
        String baseSecurityPath = "conf/security/";
        addPath(result, baseSecurityPath);
        this.addRequiredContent(result, baseSecurityPath, "keystore.jks");
    }

    private void addLangStructure(Set<String> result) {
        String baseLangPath = "conf/lang/";
        addPath(result, baseLangPath);
        this.addRequiredContent(result, baseLangPath,
                "commonMessages.properties, graphicalDisplayMessages.properties");
    }

    private void addConfStructure(Set<String> result) {
        String baseConfPath = "conf/";
        addPath(result, baseConfPath);
        this.addRequiredContent(result, baseConfPath, "agent.conf, ehcache.xml, hornetq-configuration.xml, krb5.conf, logbackDaemon.xml, logbackJetty.xml, login.conf, shiro.ini");
    }

    private void addRequiredContent(Set<String> result, String contentBasePath, String filesAsString) {
        // Spaces are stripped before splitting, so "a, b" gives "a" and "b". A file name that
        // contains a space would lose it too.
        String cleanString = filesAsString.replace(" ", "");
        String[] files = cleanString.split(",");
        for (String fileItem : files) {
            addPath(result, contentBasePath + fileItem);
        }
    }

    private void addPath(Set<String> result, String pathItem) {
        String path = FileUtil.cleanEntryName(pathItem);
        result.add(path);
    }

    /**
     * Returns true only when every required path is present; extra entries are ignored. The
     * caller's missingFiles list is cleared and refilled, in no fixed order.
     */
    public boolean validateProfileRequirements(List<String> filePaths, List<String> missingFiles) {
        Set<String> pathsToMatch = getRequiredStructure();

        // remove every present file path from the required structure
        for (String pathItem : filePaths) {
            // Incoming entries go through cleanEntryName just as the required paths do, so both
            // sides are compared in the same form.
            String name = FileUtil.cleanEntryName(pathItem);
            pathsToMatch.remove(name);
        }

        // set the missing files
        missingFiles.clear();
        missingFiles.addAll(pathsToMatch);

        return pathsToMatch.isEmpty();
    }

}
