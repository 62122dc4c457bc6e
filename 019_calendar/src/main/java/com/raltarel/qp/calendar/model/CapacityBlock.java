/*
 * Persistent time slot with a title and start and end text, held in a CapacityDay's block list
 * through the capacityday_id join column. Its callbacks pad four-character times with a leading
 * zero before insert and update, as Capacity does.
 */
package com.raltarel.qp.calendar.model;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "capacity_block")
@Cacheable
@XmlRootElement
public class CapacityBlock implements Serializable {

    private Long id;
    private String title;
    private String start;
    private String end;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
    @TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "c_block", allocationSize = 1)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "block_title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Column(name = "block_start")
    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    @Column(name = "block_end")
    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * "8:00" becomes "08:00"; five-character values like "12:00" and null pass through untouched.
     */
    @PrePersist
    public void formatTimesBeforePersist() {
        if (start != null && start.length() == 4) {
            start = "0" + start;
        }
        if (end != null && end.length() == 4) {
            end = "0" + end;
        }
    }

    /**
     * Runs on update as well, so a time edited to four characters after the first save is padded
     * before it is stored.
     */
    @PreUpdate
    public void formatTimesBeforeUpdate() {
        if (start != null && start.length() == 4) {
            start = "0" + start;
        }
        if (end != null && end.length() == 4) {
            end = "0" + end;
        }
    }
}
