package com.raltarel.qp.cfm.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

/**
 * Manages all import/exports for the CFM package
 */
public interface CfmExportManager {

  /**
   * Exports the data from the CFM package database to the zip file
   *
   * @param zipOutStream
   *         the output stream
   * @throws QException
   */
  public void exportData(ZipOutputStream zipOutStream) throws QException;

  /**
   * Imports the data from the zip file to the CFM package database
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   */
  public void importData(String importDir, ExportImportLogger importLogger);

  /**
   * Deletes all CFM related data from the database, and optionally keeps the queue agent profiles
   *
   * @param importLogger
   *         the import logger
   * @param skipDeleteAgentProfilesUTTWidgets
   *         true if the queue agent profiles should be kept, false otherwise
   * @throws QException
   */
  public void deleteOldData(ExportImportLogger importLogger, Boolean skipDeleteAgentProfilesUTTWidgets) throws QException;

  /**
   * Removes all registered local services
   *
   * @param importLogger
   *         the import logger
   * @throws QException
   */
  public void deleteOldServiceData(ExportImportLogger importLogger) throws QException;

  /**
   * Imports the unit parameters for the branch units.
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   *         the import logger
   */
  public void importUnitParameters(String importDir, ExportImportLogger importLogger);

  /**
   * Imports the agent profiles
   *
   * @param importDir
   *         The directory where the zip files are stored
   * @param importLogger
   *         the import logger
   */
  public void importAgentProfiles(String importDir, ExportImportLogger importLogger);

  /**
   * Sends stat events for all the registered services
   *
   * @param importLogger
   *         the import logger
   */
  public void sendStatEvents(ExportImportLogger importLogger);

}
