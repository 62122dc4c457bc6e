/*
 * Serializable collection of MediaResourceDTO entries. The list starts empty so addMediaResource
 * can append at once, while setMediaResources swaps in the caller's list by reference.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaRepositorySnapshotDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<MediaResourceDTO> mediaResources = new ArrayList<>();

    public List<MediaResourceDTO> getMediaResources() {
        return mediaResources;
    }

    public void setMediaResources(List<MediaResourceDTO> mediaResources) {
        this.mediaResources = mediaResources;
    }

    public void addMediaResource(MediaResourceDTO mediaResource) {
        mediaResources.add(mediaResource);
    }
}
