/*
 * Maps one slide of a playlist in mcm_slide: the media URL and file type, an icon path, a
 * position, its place in the play order and how long it is shown. Each slide belongs to a Program
 * through program_id. The program's slide list is read in ascending playOrder, so this class's
 * ordering field decides the sequence shown.
 */
package com.raltarel.qp.core.domain.mcm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "mcm_slide")
public class Slide implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mcm_slides", allocationSize = 50)
    private Integer id;

    /**
     * This field owns the relation: the program_id column is written from it. It must point at the
     * program whose list holds the slide, or the two sides disagree after reload.
     */
    @ManyToOne
    @JoinColumn(name = "program_id")
    private Program program;

    @Column(name = "url", length = 1024)
    private String url;

    @Column(name = "file_type")
    private String fileType;

    @Column(name = "icon_path")
    private String iconPath;

    @Column(name = "position")
    private String position;

    /**
     * A primitive int, so an unset order saves as 0 and sorts before slides numbered from 1.
     * Slides with equal values are left in whatever relative order the database returns.
     */
    @Column(name = "play_order")
    private int playOrder;

    /**
     * Also a primitive, so an unset duration saves as 0. This class does not fix the unit.
     */
    @Column(name = "time_to_display")
    private int timeToDisplay;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public int getTimeToDisplay() {
        return timeToDisplay;
    }

    public void setTimeToDisplay(int timeToDisplay) {
        this.timeToDisplay = timeToDisplay;
    }
}
