/*
 * Persists one content file with its checksum and last modification time, using the file path
 * itself as the primary key. The key is assigned rather than generated, so callers must set the
 * path before persisting. Two resources can never share a path.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A media file of the content store, keyed by its path relative to the content root.
 */
@Entity
@Table(name = "cms_content_resource")
public class ContentResourceJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field file maps to column file_path and is the identity; JPA does not allow changing the id
     * of a managed entity, so set it only before the entity is persisted.
     */
    @Id
    @Column(name = "file_path", nullable = false)
    private String file;

    @Column(name = "checksum")
    private String checksum;

    /**
     * Stored as a TIMESTAMP column, so both the date and the time of day are kept; may be null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Calendar lastModified;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Calendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }
}
