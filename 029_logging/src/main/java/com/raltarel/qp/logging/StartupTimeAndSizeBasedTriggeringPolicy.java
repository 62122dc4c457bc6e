/*
 * Decides for each logging event whether the active file rolls over, adding a one-time start-up
 * check before the inherited size and time rules.
 */
package com.raltarel.qp.logging;

import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;

import java.io.File;

/**
 * Rolls the log over by time and size, as SizeAndTimeBasedFNATP does, and also once at start-up
 * when the active file already holds something. Holds the max backup index that
 * QPRollingFileAppender prunes archives to.
 */
public class StartupTimeAndSizeBasedTriggeringPolicy<E> extends SizeAndTimeBasedFNATP<E> {

	/**
	 * Set on the first call whatever the file size, so the start-up roll is tried only once per
	 * policy instance.
	 */
	private boolean startupChecked = false;
	private Integer maxBackupIndex;

	@Override
	public boolean isTriggeringEvent(File activeFile, E event) {
		if (!startupChecked) {
			startupChecked = true;
			// File.length returns 0 for a missing file, so starting with no file or an empty one
			// takes the normal path.
			if (activeFile.length() > 0) {
				// one byte as the size limit makes the size check of the first event roll the old file over
				String maxFileSize = getMaxFileSize();
				setMaxFileSize("1");
				try {
					return super.isTriggeringEvent(activeFile, event);
				} finally {
					// Restored in finally, so the configured limit applies to every later event
					// even if the superclass call throws.
					setMaxFileSize(maxFileSize);
				}
			}
		}
		return super.isTriggeringEvent(activeFile, event);
	}

	public Integer getMaxBackupIndex() {
		return maxBackupIndex;
	}

	public void setMaxBackupIndex(Integer maxBackupIndex) {
		this.maxBackupIndex = maxBackupIndex;
	}
}
