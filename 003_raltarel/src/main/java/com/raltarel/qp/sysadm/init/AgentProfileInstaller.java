/*
 * Declares the local EJB contract for installing bundled agent profiles and for creating, filling
 * from a zip stream and removing profile directories; AgentProfileInstallerBean implements it.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

@Local
public interface AgentProfileInstaller {

  void installDefaultAgentProfiles();

  File createProfileDirectory(String folderName) throws QException, IOException;

  File createTempProfileDirectory(String folderName) throws QException, IOException;

  List<String> extractAndReturnFilePaths(InputStream inputStream, File directory) throws QException;

  void removeProfileDirectorySilent(String folderName);

  void removeProfileDirectoryIfExists(File profileDirectory) throws IOException;
}
