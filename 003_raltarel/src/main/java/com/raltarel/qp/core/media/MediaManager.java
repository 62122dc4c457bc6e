/*
 * Defines the media operations the handler and the distributor use. These cover checksum lookups
 * for content, static, agent-profile, unit-template and plugin resources, profile directory
 * creation from a stream, checksum removal, and the periodic scan for resources without checksums.
 * A scan-required flag links the scan to checksum requests: callers can test it or wait for the
 * scan to finish before reading checksums.
 */
package com.raltarel.qp.core.media;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface MediaManager {

	Result getContentResourceChecksums(List<String> paths) throws QException;

	Result getStaticContentResourceChecksums() throws QException;

	File createProfileDirectory(InputStream inputStream, String folderName) throws QException, IOException;

	void scanMediaRepoForResourcesWithoutChecksum();

	Result getAgentProfileResourceChecksums(Command command) throws QException;

	/**
	 * Marks a scan as pending; isScanRequired and waitForScanRequiredToComplete read this state.
	 */
	void setScanRequired();

	boolean isScanRequired();

	void waitForScanRequiredToComplete();

	void handleEventAgentMediaSyncStart(Event event);

	void handleEventAgentMediaSyncComplete(Event event);

	Result getUnitTemplateResourceChecksums(Command command) throws QException;

	Result getPluginResourceChecksums(Command command) throws QException;

	void removeChecksums(File directory) throws QException, IOException;
}
