/*
 * Maps one row of journeys, whose id the caller assigns because no generator is declared, and owns
 * its JourneyContentJpa rows. The content list is the inverse side of the relation. Adding a
 * content to the list alone does not set journey_id, so each content must also point back through
 * setJourney.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A journey (vertical message) as sent from central, with central's id, and its contents per
 * surface application.
 */
@Entity
@Table(name = "journeys")
public class JourneyJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String modifyTime;
    private String workstationMessage;
    /**
     * Starts as an empty list, so callers can add contents without a null check.
     */
    private List<JourneyContentJpa> journeyContents = new ArrayList<JourneyContentJpa>();

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "modify_time")
    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "workstation_message")
    public String getWorkstationMessage() {
        return workstationMessage;
    }

    public void setWorkstationMessage(String workstationMessage) {
        this.workstationMessage = workstationMessage;
    }

    /**
     * Cascade ALL with orphan removal: saving or deleting the journey saves or deletes its
     * contents, and a content dropped from this list is deleted when the context flushes.
     */
    @OneToMany(mappedBy = "journey", cascade = CascadeType.ALL, orphanRemoval = true)
    public List<JourneyContentJpa> getJourneyContents() {
        return journeyContents;
    }

    public void setJourneyContents(List<JourneyContentJpa> journeyContents) {
        this.journeyContents = journeyContents;
    }
}
