/*
 * Exports, imports and clears the playlist schedule, that is, mappings of playlists to surface
 * applications over date ranges. Export wraps each mapping from findAllPlaylistSchedules in
 * PlaylistMappingJpaExport and writes the list as the "playlistMapping" ZIP entry. Import rebuilds
 * each mapping, resolving its playlist and surface application by name, and saves it through
 * PlaylistScheduleDao. Deletion removes every current mapping through the same DAO. Import and
 * delete run in new transactions and log failures instead of throwing.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.domain.mcm.MediaChannelManager;
import com.raltarel.qp.core.domain.mcm.MediaChannelManagerBean;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.PlaylistScheduleDao;
import com.raltarel.qp.surfacexplorer.export.domain.PlaylistMappingJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Will export playlist schedule.
 * 
 */
@Stateless
public class PlaylistMappingExportManagerBean {

    private static final String LOG_IDENTIFIER = "Playlist Mapping";
    private static final String FILE_NAME = "playlistMapping";

    @EJB
    MediaChannelManager mediaChannelManagerBean;
    @EJB
    SurfaceApplicationDao surfaceApplicationDao;
    @EJB
    PlaylistScheduleDao playlistScheduleDao;

    public void exportPlaylistMappings(ZipOutputStream zipOutStream) throws IOException, QException {

        List<PlaylistMappingJpaExport> exportList = new ArrayList<PlaylistMappingJpaExport>();
        List<PlaylistMapping> playlistMappings = mediaChannelManagerBean.findAllPlaylistSchedules();

        for (PlaylistMapping playlistMappingItem : playlistMappings) {
            PlaylistMappingJpaExport export = new PlaylistMappingJpaExport(playlistMappingItem);
            exportList.add(export);
        }

        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importPlaylistMappings(String importDir, ExportImportLogger importLogger) {

        try {
            PlaylistMappingJpaExport[] exportPlaylistMappings =
                    ExportUtil.getImportFromZipFile(importDir, FILE_NAME, PlaylistMappingJpaExport[].class);
            // A null array skips the import with no log entry.
            if (exportPlaylistMappings != null) {
                int count = 0;
                for (PlaylistMappingJpaExport exportPlaylistMappingItem : exportPlaylistMappings) {

                    PlaylistMapping playlistMapping = makePlaylistMapping(exportPlaylistMappingItem);
                    // A rebuilt mapping has no id, so saveMapping persists it as new and replaces
                    // the copied modify time with the current time.
                    playlistScheduleDao.saveMapping(playlistMapping);
                    count++;
                }
                // Reached only if every mapping saves; the first exception skips this and logs a
                // failure.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {

        try {
            List<PlaylistMapping> playlistMappings = mediaChannelManagerBean.findAllPlaylistSchedules();
            for (PlaylistMapping playlistMappingItem : playlistMappings) {
                // Each removal is a bulk delete by the mapping's id.
                playlistScheduleDao.removeMapping(playlistMappingItem);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }

    }

    /**
     * The playlist and surface application are looked up by name, so they must already exist in
     * the target database. A null name leaves that reference unset, and whatever the lookup
     * returns is stored as is.
     */
    protected PlaylistMapping makePlaylistMapping(PlaylistMappingJpaExport export) throws QException {
        PlaylistMapping mapping = new PlaylistMapping();
        mapping.setStartDate(export.getStartDate());
        mapping.setEndDate(export.getEndDate());
        mapping.setModifyTime(export.getModifyTime());
        if (export.getProgramName() != null) {
            Program playlist = mediaChannelManagerBean.fetchPlaylistByName(export.getProgramName());
            mapping.setPlaylist(playlist);
        }
        if (export.getSurfaceName() != null) {
            SurfaceApplication surfaceApplication = surfaceApplicationDao.findByName(export.getSurfaceName());
            mapping.setSurfaceApplication(surfaceApplication);
        }
        return mapping;

    }

    /**
     * Lets the dependency be assigned directly instead of by container injection; it accepts only
     * the concrete MediaChannelManagerBean type.
     */
    public void setMediaChannelManagerBean(MediaChannelManagerBean mediaChannelManagerBean) {
        this.mediaChannelManagerBean = mediaChannelManagerBean;
    }

    /**
     * Assigns the surface application lookup directly, replacing any injected instance.
     */
    public void setSurfaceApplicationDao(SurfaceApplicationDao surfaceApplicationDao) {
        this.surfaceApplicationDao = surfaceApplicationDao;
    }
}
