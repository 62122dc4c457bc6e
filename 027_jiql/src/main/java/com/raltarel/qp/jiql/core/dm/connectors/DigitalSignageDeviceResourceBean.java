/*
 * Serves digital-signage playlists under the derived name DIGITAL_SIGNAGE, delegating to
 * PlaylistServiceTransformer. Prefetch paths are returned only while the branch's local time,
 * found through BranchManager, is inside the schedule read from jiql.media.download.intervals. The
 * schedule is built once, when the bean is constructed. Both setters must be called before use.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.DigitalSignageDeviceResource;
import com.raltarel.qp.api.connectors.dto.Program;
import com.raltarel.qp.core.connectors.transformers.PlaylistServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.util.ScheduledTimeUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class DigitalSignageDeviceResourceBean extends AbstractDeviceResource implements DigitalSignageDeviceResource {

    private PlaylistServiceTransformer playlistServiceTransformer;
    private BranchManager branchManager;
    
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager; 
    }
    
    public void setPlaylistServiceTransformer(PlaylistServiceTransformer playlistServiceTransformer) {
        this.playlistServiceTransformer = playlistServiceTransformer;
    }
    
    /**
     * Initialised with the bean, unlike the journey resource, so it cannot be swapped later.
     */
    private ScheduledTimeUtil scheduledTimeUtil = new ScheduledTimeUtil("jiql.media.download.intervals");

    @Override
    public Set<String> findPrefetchContentPaths(Integer surfaceApplicationId, Integer branchId) throws QException {
        Set<String> content = new HashSet<>();
        // Outside the schedule the result is an empty HashSet, so callers get no prefetch paths.
        if (outsideOfBusinessHours(branchId)) {
            content = playlistServiceTransformer.findPrefetchContent(surfaceApplicationId, branchId);
        }
        return content;
    }
    
    @Override
    public Program getCurrentPlaylist(Integer surfaceApplicationId, Integer branchId) throws QException {
        return playlistServiceTransformer.getCurrentPlaylist(surfaceApplicationId, branchId);
    }

    /**
     * Takes a gdaId rather than a surface application id, and passes it to the transformer's
     * central lookup.
     */
    @Override
    public Program getCurrentPlaylistFromCentral(Integer gdaId, Integer branchId) throws QException {
        return playlistServiceTransformer.getCurrentPlaylistFromCentral(gdaId, branchId);
    }

    /**
     * Despite the name, this returns whether the branch-local time now lies inside the download
     * schedule. An unknown zone id falls back to GMT.
     */
    private boolean outsideOfBusinessHours(Integer branchId) throws QException {
        String timeZone = branchManager.getTimeZoneForBranch(branchId);
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone(timeZone));
        return scheduledTimeUtil.inSchedule(now);
    }


}
