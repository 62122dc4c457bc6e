/*
 * Records a content file's checksum and its last modification time in cms_content_resource, using
 * the file path itself as the key. The class has no generated id, so the caller supplies the key.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A media file of the local content store, keyed by its path relative to the content root, with
 * its MD5 checksum.
 */
@Entity
@Table(name = "cms_content_resource")
public class ContentResourceJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private String file;
    private String checksum;
    private Calendar lastModified;

    /**
     * The path is the natural key. The caller assigns it, it can never be null, and it is unique
     * because it is the primary key.
     */
    @Id
    @Column(name = "file_path", nullable = false)
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    @Column(name = "checksum")
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * TIMESTAMP keeps both the date and the time of day, not just the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    public Calendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }
}
