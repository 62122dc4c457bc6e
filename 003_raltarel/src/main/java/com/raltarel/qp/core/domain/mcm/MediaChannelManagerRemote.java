/*
 * Declares the remote view of the playlist bean: playlist reads and writes, slide writes, bulk
 * slide deletion, the connector DTO lookup and link maintenance. Every method declares QException,
 * which the bean uses to report failures.
 */
package com.raltarel.qp.core.domain.mcm;

import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Implemented by MediaChannelManagerBean. The schedule and surface queries are not part of this
 * view.
 */
public interface MediaChannelManagerRemote {

    public List<Program> getAllPlaylists() throws QException;

    public Program fetchPlaylist(Integer playlistId) throws QException;

    public Program fetchPlaylistByName(String playlistName) throws QException;

    public Program createPlaylist(Program playlist) throws QException;

    public Program updatePlaylist(Program playlist) throws QException;

    public void deletePlaylist(Integer playlistId) throws QException;

    public List<Program> getPlaylistsWithFile(String imageName) throws QException;

    public Slide createSlide(Slide slide) throws QException;

    public Slide updateSlide(Slide slide) throws QException;

    public void deleteSlide(Integer slideId) throws QException;

    void deleteAllSlides() throws QException;

	com.raltarel.qp.api.connectors.dto.Program fetchPlaylistByUnitId(String unitId) throws QException;

    public void createLink() throws QException;

    public List<Link> getAllLinks() throws QException;

    public void updateLink(Link linkObj) throws QException;

    public void deleteLink(Integer linkId) throws QException;
}
