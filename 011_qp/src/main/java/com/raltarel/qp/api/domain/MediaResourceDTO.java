/*
 * Serializable record of one media file: the File itself plus three path strings for it,
 * mediaPath, cmsContentPath and relativePath. Each field is set on its own, and nothing here
 * checks that the paths agree with one another or with the file.
 */
package com.raltarel.qp.api.domain;

import java.io.File;
import java.io.Serializable;

public class MediaResourceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * java.io.File implements Serializable, so this field takes part in serialization of the
     * record.
     */
    private File file;
    private String mediaPath;
    private String cmsContentPath;
    private String relativePath;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getCmsContentPath() {
        return cmsContentPath;
    }

    public void setCmsContentPath(String cmsContentPath) {
        this.cmsContentPath = cmsContentPath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }
}
