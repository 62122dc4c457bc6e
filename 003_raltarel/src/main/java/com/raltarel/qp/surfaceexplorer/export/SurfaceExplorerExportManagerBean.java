/*
 * Coordinates export, import and removal of surface-explorer data by handing each entity set to
 * its own export bean. Export writes every set as a separate entry into one shared zip stream.
 * Import reads the sets back from a directory and reports through the shared logger, and
 * deleteOldData clears the existing data. The call order matters because imported vertical message
 * data holders look up their vertical message by name.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Manager to export/import client data.
 */
@Stateless
public class SurfaceExplorerExportManagerBean implements SurfaceExplorerExportManager {

	@EJB
	VerticalMessageDataHolderExportManagerBean verticalMessageDataHolderExportManager;

	@EJB
	VerticalMessageExportManagerBean verticalMessageExportManagerBean;

	@EJB
	PlaylistMappingExportManagerBean playlistMappingExportManagerBean;

	@EJB
	PlaylistExportManagerBean playlistExportManagerBean;

	@EJB
	LinkExportManagerBean linkExportManagerBean;

	public SurfaceExplorerExportManagerBean() {
	}

	@Override
	public void exportData(ZipOutputStream zipOutStream) throws QException {
		try {
			// Despite its name, this call writes the vertical messages entry, not the data holders
			// entry, so messages come first in the archive.
			verticalMessageExportManagerBean.exportVerticalMessageDataHolders(zipOutStream);
			verticalMessageDataHolderExportManager.exportVerticalMessageDataHolders(zipOutStream);
			playlistMappingExportManagerBean.exportPlaylistMappings(zipOutStream);
			playlistExportManagerBean.exportPlaylists(zipOutStream);
			linkExportManagerBean.exportLinks(zipOutStream);
		} catch (IOException e) {
			// An I/O failure in any step skips the remaining exports and is rethrown as a
			// QException carrying the original message.
			throw new QException(QExceptionCode.E1001, new String[] { e.getMessage() });
		}
	}

	@Override
	public void importData(String importDir, ExportImportLogger importLogger) {
		playlistExportManagerBean.importPlaylists(importDir,importLogger);
		playlistMappingExportManagerBean.importPlaylistMappings(importDir,importLogger);
		linkExportManagerBean.importLinks(importDir,importLogger);
		// Vertical messages are imported before their data holders, which resolve them by name
		// when they are rebuilt.
		verticalMessageExportManagerBean.importVerticalMessages(importDir,importLogger);
		verticalMessageDataHolderExportManager.importVerticalMessageDataHolders(importDir,importLogger);
	}

	@Override
	public void deleteOldData(ExportImportLogger importLogger) throws QException {
		// Deletion runs in a different order from import: the data holders are removed before the
		// vertical messages they reference.
		linkExportManagerBean.deleteOldData(importLogger);
		playlistMappingExportManagerBean.deleteOldData(importLogger);
		playlistExportManagerBean.deleteOldData(importLogger);
		verticalMessageDataHolderExportManager.deleteOldData(importLogger);
		verticalMessageExportManagerBean.deleteOldData(importLogger);
	}
}
