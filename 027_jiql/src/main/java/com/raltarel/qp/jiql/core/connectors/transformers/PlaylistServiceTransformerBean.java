/*
 * Builds Program and Slide transfer objects for the playlist scheduled for a surface application
 * at a branch, either from stored records via PlaylistScheduleManager or from the XML form it
 * returns. It also gathers prefetch URLs for the current and next playlists. Prefetch URLs, and
 * slide URLs for image and video files, are prefixed with two system parameters from
 * SystemParameterCache: the content servlet root, then the customer journey path. Both the
 * schedule manager and the parameter cache must be injected before use, and the parameters are
 * read once per conversion call. When no playlist is current, callers get an empty Program rather
 * than null.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.api.connectors.dto.Slide;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.connectors.transformers.PlaylistServiceTransformer;
import com.raltarel.qp.core.xml.playlist.PlaylistContentXml;
import com.raltarel.qp.core.xml.playlist.PlaylistXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.playlist.PlaylistScheduleManager;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistContentJpa;
import com.raltarel.qp.jiql.core.playlist.domain.PlaylistJpa;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class PlaylistServiceTransformerBean implements PlaylistServiceTransformer {

    private PlaylistScheduleManager playlistScheduleManager;
    /**
     * Used only to convert the stored modify time in transformProgram.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private SystemParameterCache systemParameterCache;

    @Override
    public Set<String> findPrefetchContent(Integer surfaceApplicationId, Integer branchId) throws QException {
        List<PlaylistJpa> playLists = new ArrayList<PlaylistJpa>();
        PlaylistJpa foundCurrent = playlistScheduleManager.findCurrentPlaylist(surfaceApplicationId, branchId);
        PlaylistJpa foundNext = playlistScheduleManager.findNextPlaylist(surfaceApplicationId, branchId);
        if (foundCurrent != null) {
            playLists.add(foundCurrent);
        }
        if (foundNext != null) {
            playLists.add(foundNext);
        }
        return stripToContentUrls(playLists);
    }

    @Override
    public Program getCurrentPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException {
    	Program p = new Program();
        PlaylistJpa foundCurrent = playlistScheduleManager.findCurrentPlaylist(surfaceApplicationId, branchId);
        if (foundCurrent != null) {
            p = createPlaylist(foundCurrent);
        }
        return p;
    }

    @Override
    public Program getCurrentPlaylistFromCentral(Integer gdaId, Integer branchId) throws QException
    {
        Program p = new Program();
        PlaylistXml foundCurrent = playlistScheduleManager.findCurrentPlaylistOnCentral(gdaId, branchId);
        if (foundCurrent != null) {
            p = createPlaylistFromXml(foundCurrent);
        }
        return p;
    }

    private com.raltarel.qp.api.connectors.dto.Program createPlaylistFromXml(PlaylistXml playlist) throws QException{
    	com.raltarel.qp.api.connectors.dto.Program p = new com.raltarel.qp.api.connectors.dto.Program();
    	p.setId(playlist.getId());
        List<Slide> slides = new ArrayList<Slide>();
        String customerJourneyPath = this.getCustomerJourneyPath();
        String contentServletRoot = this.getContentServletRoot();
        // The content list is iterated without a null check, so this path requires the XML
        // playlist to carry a content list.
        for (PlaylistContentXml playlistContentXml : playlist.getPlaylistContents()) {
            Slide newSlide = new Slide();
            newSlide.setId(playlistContentXml.getId());
            newSlide.setPlayOrder(playlistContentXml.getPlayOrder());
            newSlide.setPosition(playlistContentXml.getPosition());
            newSlide.setTimeToDisplay(playlistContentXml.getTimeToDisplay());
            // Only the file types "image" and "video", matched case-sensitively, get the prefix.
            // Any other type, or null, keeps the URL as stored.
            if (playlistContentXml.getFileType() != null &&
                (playlistContentXml.getFileType().equals("image") || playlistContentXml.getFileType().equals("video"))) {
                newSlide.setUrl(contentServletRoot + customerJourneyPath + playlistContentXml.getUrl());
            } else {
                newSlide.setUrl(playlistContentXml.getUrl());
            }
            newSlide.setFileType(playlistContentXml.getFileType());
            slides.add(newSlide);
        }
        p.setSlides(slides);
    	return p;
    }
    
    /**
     * Unlike slide conversion, every content URL is prefixed regardless of its file type.
     */
    private Set<String> stripToContentUrls(List<PlaylistJpa> playlists) throws QException {
        Set<String> result = new HashSet<String>();
        String customerJourneyPath = this.getCustomerJourneyPath();
        String contentServletRoot = this.getContentServletRoot();
        for (PlaylistJpa playlist : playlists) {
            if (playlist != null && playlist.getPlaylistContents() != null) {
                for (PlaylistContentJpa content : playlist.getPlaylistContents()) {
                    // The parts are concatenated with no separator added. For example, root "/c/",
                    // path "cj/" and url "a.png" give "/c/cj/a.png".
                    result.add(contentServletRoot + customerJourneyPath + content.getUrl());
                }
            }
        }
        return result;
    }

    /**
     * A null playlistJpa gives an empty Program. Null contents leave the slides unset rather than
     * empty.
     */
    protected com.raltarel.qp.api.connectors.dto.Program createPlaylist(PlaylistJpa playlistJpa) throws QException {
    	com.raltarel.qp.api.connectors.dto.Program playlist = new com.raltarel.qp.api.connectors.dto.Program();
        if(playlistJpa!=null){
            playlist = transformProgram(playlistJpa);
            if (playlistJpa.getPlaylistContents() != null) {
                List<Slide> slides = transformSlides(playlistJpa.getPlaylistContents());
                playlist.setSlides(slides);
            }
        }
        return playlist;
    }

    protected Program transformProgram(PlaylistJpa dbProgram) {
        Program playlist = new Program();
        playlist.setId(dbProgram.getId());
        playlist.setName(dbProgram.getName());

        // The stored modify time is parsed by TimeUtilV2 into a Joda LocalDateTime. Joda's toDate
        // then interprets that value in the JVM's default time zone.
        org.joda.time.LocalDateTime jodaTime = timeUtilV2.parseToServerDateTime(dbProgram.getModifyTime());
        Date date = jodaTime.toDate();
        playlist.setModifyTime(date);
        return playlist;
    }

    /**
     * Applies the same per-slide rules as createPlaylistFromXml to stored contents. Both system
     * parameters are read once per call, not once per slide.
     */
    protected List<Slide> transformSlides(List<PlaylistContentJpa> dbSlides) throws QException {
        List<Slide> slides = new ArrayList<Slide>();
        String customerJourneyPath = this.getCustomerJourneyPath();
        String contentServletRoot = this.getContentServletRoot();
        for (PlaylistContentJpa dbSlide : dbSlides) {        	
            Slide newSlide = new Slide();
            newSlide.setId(dbSlide.getId());
            newSlide.setPlayOrder(dbSlide.getPlayOrder());
            newSlide.setPosition(dbSlide.getPosition());
            newSlide.setTimeToDisplay(dbSlide.getTimeToDisplay());
            if (dbSlide.getFileType() != null && 
                    (dbSlide.getFileType().equals("image") || dbSlide.getFileType().equals("video"))) {
                newSlide.setUrl(contentServletRoot + customerJourneyPath + dbSlide.getUrl());
            } else {
                newSlide.setUrl(dbSlide.getUrl());
            }
            newSlide.setFileType(dbSlide.getFileType());
            slides.add(newSlide);
        }
        return slides;
    }

    /**
     * A QException from either parameter lookup propagates out of every conversion that builds
     * URLs.
     */
    private String getCustomerJourneyPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.customerJourneyContentPath");
    }

    private String getContentServletRoot() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.contentServletRoot");
    }

    public void setPlaylistScheduleManager(PlaylistScheduleManager playlistScheduleManager) {
        this.playlistScheduleManager = playlistScheduleManager;
    }
    /**
     * Injected through Spring autowiring, whereas the schedule manager is set only through its
     * plain setter.
     */
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
}
