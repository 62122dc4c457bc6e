/*
 * Extends logback's rolling file appender so that each newly opened or rolled log file starts with
 * header lines. Every log family gets product versions read from archive manifests. qp_ logs also
 * get an encrypted licence checksum and the application server name. After the headers, older
 * archives that share the log's three-character name prefix are deleted, oldest first, down to the
 * backup limit held by the triggering policy. That prefix (qp_, qag, dae or api) decides which
 * version lines are written.
 */
package com.raltarel.qp.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.LoggerFactory;

public class QPRollingFileAppender extends RollingFileAppender {

	public static final String DEPLOY = "deploy";
	public static final String QSYSTEM_EAR = "qSystem.ear";
	public static final String JIQL_WAR = "jiql.war";
	public static final String QP_AGENT_DAEMON_JAR = "qp-agent-daemon.jar";
	public static final String QP_API_GATEWAY_JAR = "qp-api-gw.jar";

	@Override
	public void start() {
		// The parent must start first so the output stream is open before the headers are written.
		super.start();
		logVersions();
		logChecksum();
		logAppserverEnv();
		deleteOldestFileWhenMoreThanMaxBackupIndex();
	}

	@Override
	public void rollover() {
		// The headers come after the parent's rollover, so they land at the top of the new active
		// file.
		super.rollover();
		logVersions();
		logChecksum();
		logAppserverEnv();
		deleteOldestFileWhenMoreThanMaxBackupIndex();
	}

	private void deleteOldestFileWhenMoreThanMaxBackupIndex() {

		Integer maxBackupIndex = getMaxBackupIndex();
		String fileName = super.getFile();
		File logFile = new File(fileName);
		String absolutePath = logFile.getAbsolutePath();
		// Takes the directory part of the path. For example, /var/log/qp/qp_server.log gives
		// /var/log/qp and the prefix qp_. A file name shorter than three characters makes the
		// prefix substring throw.
		String logPath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
		// the first three characters of the log file name identify its family
		final String logPrefix = absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1, absolutePath.lastIndexOf(File.separator) + 4);

		deleteOldestLogFilewhenMaxIndexReached(logPath, logPrefix, maxBackupIndex);
		
	}

	private Integer getMaxBackupIndex() {
		// Both casts assume a TimeBasedRollingPolicy with a
		// StartupTimeAndSizeBasedTriggeringPolicy nested inside it. Any other configuration throws
		// ClassCastException.
		final TimeBasedRollingPolicy tbrp = (TimeBasedRollingPolicy) getTriggeringPolicy();
		final StartupTimeAndSizeBasedTriggeringPolicy stasbtp = (StartupTimeAndSizeBasedTriggeringPolicy) tbrp.getTimeBasedFileNamingAndTriggeringPolicy();
		return stasbtp.getMaxBackupIndex();
	}

	private void deleteOldestLogFilewhenMaxIndexReached(String logPath, final String logFilePrefix, final Integer maxBackupIndex) {
		File[] fileList = listLogfilesSorted(logPath, logFilePrefix, super.getFile());
		// When the archive count equals the limit, the call is made but the loop deletes nothing.
		if (fileList.length >= maxBackupIndex) {
			deleteLogFiles(fileList, maxBackupIndex);
		}
	}

	private void deleteLogFiles(File[] fileList, Integer maxBackupIndex) {
		// Deletes from the oldest end while more than maxBackupIndex files remain. For example, 7
		// archives with a limit of 5 delete indexes 0 and 1. A failed delete is logged into this
		// same file and is not retried.
		for (int i = 0; ((fileList.length - i) > maxBackupIndex); i++) {
			try {
				if (!fileList[i].delete()) {
					doLogging("Failed to delete archived log file " + fileList[i].getAbsolutePath() + ".", Level.ERROR);
				}
			} catch (Exception e) {
				doLogging("Failed to delete archived log file " + fileList[i].getAbsolutePath() + ". Error: " + e.getMessage(), Level.ERROR);
			}
		}
	}

	private File[] listLogfilesSorted(String dirName, final String logFilePrefix, final String currentLogfileName) {

		final File dir = new File(dirName);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Skips the active log: any listed name that the current log path ends with, such
				// as qp_server.log for /var/log/qp/qp_server.log.
				if (currentLogfileName.endsWith(filename)) {
					return false;
				}
				if (filename.startsWith(logFilePrefix)) {
					return true;
				}
				return false;
			}
		});

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Sorts by ascending modification time, so index 0 is the oldest archive.
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});

		return files;
	}

	private void logVersions() {
		String logFilePrefix = getLogFilePrefix();
		// qp_ logs report Central and Queue Agent under QP_HOME. qag and dae logs read from
		// AGENT_HOME. api logs use the APP_HOME environment variable rather than a system
		// property. Any other prefix writes no version line.
		if (isQPLog(logFilePrefix)) {
			// If QP_HOME is unset, the parent is null, and the child path is resolved against the
			// working directory.
			String installPath = new File(System.getProperty("QP_HOME"), DEPLOY + File.separator + QSYSTEM_EAR).getAbsolutePath();
			String version = getVersion("Central", installPath);
			doLogging(version);
			installPath = new File(System.getProperty("QP_HOME"), DEPLOY + File.separator + JIQL_WAR).getAbsolutePath();
			version = getVersion("Queue Agent", installPath);
			doLogging(version);
		} else if (logFilePrefix.startsWith("qag")) {
			String installPath = new File(System.getProperty("AGENT_HOME"), DEPLOY + File.separator + JIQL_WAR).getAbsolutePath();
			String version = getVersion("Queue Agent", installPath);
			doLogging(version);
		} else if (logFilePrefix.startsWith("dae")) {
			String installPath = new File(System.getProperty("AGENT_HOME"), "app" + File.separator + "daemon" + File.separator + QP_AGENT_DAEMON_JAR).getAbsolutePath();
			String version = getVersion("Daemon", installPath);
			doLogging(version);
		} else if (logFilePrefix.startsWith("api")) {
			String installPath = new File(System.getenv("APP_HOME"), File.separator + "lib" + File.separator + QP_API_GATEWAY_JAR).getAbsolutePath();
			String version = getVersion("API Gateway", installPath);
			doLogging(version);
		}
	}

	private String getLogFilePrefix() {
		String logFile = super.getFile();
		String absolutePath = new File(logFile).getAbsolutePath();
		return absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1, absolutePath.lastIndexOf(File.separator) + 4);
	}

	private boolean isQPLog(String logFilePrefix) {
		return logFilePrefix.startsWith("qp_");
	}

	private void doLogging(String version) {
		doLogging(version, Level.INFO);
	}

	private void doLogging(String version, Level level) {
		// A null message, which getVersion returns when the manifest has no version, writes
		// nothing.
		if (version != null) {
			// The event is built by hand and passed to subAppend, so it skips logger level checks
			// and appender filters.
			LoggingEvent versionLogEvent = new LoggingEvent(Logger.class.getName(), (Logger) LoggerFactory.getLogger(QPRollingFileAppender.class), level, version, null, null);
			versionLogEvent.setMarker(null);
			super.subAppend(versionLogEvent);
		}
	}

	private void logChecksum() {
		try {
			String logFilePrefix = getLogFilePrefix();
			if (isQPLog(logFilePrefix)) {
				// Looks up the JNDI data source and queries the database on every start and
				// rollover.
				String logMessage = new ChecksumLogMessage().getLogMessage();
				LoggingEvent checksumLogEvent = new LoggingEvent(Logger.class.getName(), (Logger) LoggerFactory.getLogger(QPRollingFileAppender.class), Level.INFO, logMessage, null, null);
				super.subAppend(checksumLogEvent);
			}
		} catch (Exception e) {

		}
	}

	private void logAppserverEnv() {
		try {
			String logFilePrefix = getLogFilePrefix();
			if (isQPLog(logFilePrefix)) {
				String appServer = System.getenv("JBOSS_HOME");
				// Keeps the last path segment of JBOSS_HOME; for example, /opt/server/appserver-7
				// gives appserver-7. If the variable is unset, the NullPointerException is
				// swallowed and no line is written.
				String logMessage = "Appserver environment: " + appServer.substring(appServer.lastIndexOf(File.separator) + 1);
				LoggingEvent appserverenvLogEvent = new LoggingEvent(Logger.class.getName(), (Logger) LoggerFactory.getLogger(QPRollingFileAppender.class), Level.INFO, logMessage, null, null);
				super.subAppend(appserverenvLogEvent);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Get the message to write to the log when a process starts giving the
	 * version read from the manifest file
	 * 
	 * @return message to log, or null if the manifest does not contain a
	 *         version
	 */

	public String getVersion(String productName, String installPath) {
		String version = null;
		String manifestVersion = getManifestProperty(installPath);
		// An empty Build-Version is treated like a missing one, so no version line is produced.
		if (null != manifestVersion && manifestVersion.length() > 0) {
			version = "Running " + productName + " version: " + manifestVersion;
		}
		return version;
	}

	/**
	 * Get the Build-Version value from the manifest of the given archive.
	 * 
	 * @param path
	 * @return the Build-Version value, null if the manifest lacks it, or an
	 *         empty string if the path is empty or the archive can't be read
	 */
	private String getManifestProperty(String path) {
		String manifestProp = "";
		JarFile jf = null;
		try {
			if (path != null && path.length() > 0) {
				jf = new JarFile(path);
				// An archive without a manifest makes getMainAttributes throw on null, and the
				// catch turns that into the empty-string result.
				Manifest manifest = jf.getManifest();
				Attributes attributes = manifest.getMainAttributes();

				manifestProp = attributes.getValue("Build-Version");
			}
		} catch (Exception e) {

		} finally {
			if (jf != null) {
				try {
					jf.close();
				} catch (IOException e) {
				}
			}
		}

		return manifestProp;
	}
}
