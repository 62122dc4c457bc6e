/*
 * Maps a playlist row in mcm_program together with its slides, and implements ScheduleValue so a
 * program can be used where such a value is expected. The slides list is the inverse side of the
 * relation. Each Slide's program field holds the program_id foreign key, and the provider loads
 * the list sorted ascending by playOrder. Persisting, merging or removing a program cascades to
 * its slides.
 */
package com.raltarel.qp.core.domain.mcm;

import com.raltarel.qp.core.domain.vm.ScheduleValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A playlist: slides shown in play order.
 */
@Entity
@Table(name = "mcm_program")
public class Program implements Serializable, ScheduleValue {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "mcm_programs", allocationSize = 50)
    private Integer id;

    /**
     * Mapped as not null and unique. With a schema built from these mappings, the database rejects
     * a second program with the same name when it is written.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "icon")
    private String icon;

    /**
     * Nothing in this class updates the timestamp, so whoever changes the program must set it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    private Date modifyTime;

    /**
     * Adding a slide to this list alone does not link it. Slide.program must also be set, because
     * that field writes program_id. Removing a slide from the list deletes its row because
     * orphanRemoval is on.
     */
    @OneToMany(mappedBy = "program", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("playOrder")
    private List<Slide> slides = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    public void setSlides(List<Slide> slides) {
        this.slides = slides;
    }
}
