/*
 * Carries a content file's relative path and its checksum as a plain serializable bean with both
 * fields starting null; unlike ContentResourceJpa it has no modification time.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;

/**
 * A content file, by its path relative to the content root, with its checksum.
 */
public class ContentResourceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;

    private String checksum;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
