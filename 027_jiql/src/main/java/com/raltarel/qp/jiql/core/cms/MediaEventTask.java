/*
 * Runnable task that, once set up through its setters, records a file's checksum through
 * CMSManager. The manager, path and checksum have to be set before run is called. A QException
 * from the manager is logged with its stack trace and is not rethrown, so a failed store never
 * ends the caller's thread.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.exception.QException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the checksum of a downloaded media file in the content inventory. The file is path, or
 * path + "/" + file name when a file name is set, relative to the content root.
 */
public class MediaEventTask implements MediaEventTaskInterface {

	private static final Logger log = LoggerFactory.getLogger(MediaEventTask.class);
	private CMSManager cmsManager;
	private String fileName;
	private String path;
	private String checksum;

	@Override
	public void run() {
		// A null file name means path already names the file; e.g. path "media/a" with file name
		// "b.mp4" gives "media/a/b.mp4".
		String filePath = (fileName == null) ? path : path + "/" + fileName;
		try {
			cmsManager.addOrUpdateContentResource(filePath, checksum);
		} catch (QException e) {
			log.error("Could not store checksum of " + filePath + ": " + e.getMessage(), QException.getQPStackTrace(e));
		}
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setCmsManager(CMSManager cmsManager) {
		this.cmsManager = cmsManager;
	}
}
