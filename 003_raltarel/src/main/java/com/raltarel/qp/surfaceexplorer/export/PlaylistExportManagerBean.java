/*
 * Exports, imports and clears playlists together with their slides. Export wraps each Program from
 * the media channel manager in ProgramJpaExport and writes the list as the "playlists" ZIP entry.
 * Import reads that entry, rebuilds each program and its slides as new objects via makeProgram and
 * makeSlide, and creates them through createPlaylist. Import and delete each run in a new
 * transaction, and any exception is caught and logged under "Playlists" rather than thrown.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.mcm.Slide;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfacexplorer.export.domain.ProgramJpaExport;
import com.raltarel.qp.surfacexplorer.export.domain.SlideJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Will export playlists and their slides.
 */
@Stateless
public class PlaylistExportManagerBean {

    private static final String LOG_IDENTIFIER = "Playlists";
    private static final String FILE_NAME = "playlists";

    @EJB
    MediaChannelManagerRemote mediaChannelMangerRemoteBean;

    public void exportPlaylists(ZipOutputStream zipOutStream) throws IOException, QException {

        List<Program> playlists = mediaChannelMangerRemoteBean.getAllPlaylists();
        List<ProgramJpaExport> exportList = new ArrayList<ProgramJpaExport>();

        for (Program playListItem : playlists) {
            ProgramJpaExport exportItem = new ProgramJpaExport(playListItem);
            exportList.add(exportItem);
        }

        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importPlaylists(String importDir, ExportImportLogger importLogger) {

        try {
            ProgramJpaExport[] exportList =
                    ExportUtil.getImportFromZipFile(importDir, FILE_NAME, ProgramJpaExport[].class);
            // A null array from the ZIP lookup skips the import silently, with no log entry.
            if (exportList != null) {
                int count = 0;
                for (ProgramJpaExport exportItem : exportList) {

                    Program playlist = makeProgram(exportItem);
                    // Each playlist is created with its slide list already attached, so slides are
                    // not created separately.
                    mediaChannelMangerRemoteBean.createPlaylist(playlist);
                    count++;
                }
                // The count is logged only when the whole loop completes; any failure logs only
                // the exception.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // All slides are removed first, then each playlist by id. Slides point at their
            // program, so this order leaves no slide referring to a deleted playlist.
            mediaChannelMangerRemoteBean.deleteAllSlides();
            List<Program> playlists = mediaChannelMangerRemoteBean.getAllPlaylists();
            for (Program playlistItem : playlists) {
                mediaChannelMangerRemoteBean.deletePlaylist(playlistItem.getId());
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }

    }

    /**
     * Builds a new Program with no id, keeping the exported modify time, name, description and
     * icon.
     */
    protected Program makeProgram(ProgramJpaExport programExport) {
        Program playlist = new Program();
        playlist.setName(programExport.getName());
        playlist.setDescription(programExport.getDescription());
        playlist.setModifyTime(programExport.getModifyTime());
        playlist.setIcon(programExport.getIcon());
        setProgramSlides(playlist, programExport.getExportSlides());

        return playlist;
    }

    /**
     * A null slide list from the export becomes an empty list, so the playlist never gets null
     * slides.
     */
    private void setProgramSlides(Program playlist, List<SlideJpaExport> exportSlides) {

        List<Slide> slides = new ArrayList<Slide>();

        if (exportSlides != null) {
            for (SlideJpaExport exportSlideItem : exportSlides) {
                Slide slide = makeSlide(exportSlideItem, playlist);
                slides.add(slide);
            }
        }

        playlist.setSlides(slides);

    }

    protected Slide makeSlide(SlideJpaExport slideExport, Program playlist) {
        Slide slide = new Slide();
        slide.setUrl(slideExport.getUrl());
        slide.setPlayOrder(slideExport.getPlayOrder());
        slide.setPosition(slideExport.getPosition());
        slide.setTimeToDisplay(slideExport.getTimeToDisplay());
        slide.setFileType(slideExport.getFileType());
        slide.setIconPath(slideExport.getIconPath());
        // The back-reference ties each slide to the playlist being built, before that playlist is
        // created.
        slide.setProgram(playlist);
        return slide;
    }
}
