/*
 * Maps one row of journey_contents to JPA. Each row belongs to one journey through journey_id and
 * holds the content for a single surface application id, typed by a VerticalMessageComponentType.
 * The mapping annotations sit on the getters, so the provider reads and writes state through these
 * getters and setters. No id generator is declared, so the caller must assign the id.
 */
package com.raltarel.qp.jiql.core.journey.domain;

import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The content a journey shows on one surface application: text, or HTML referring to an image.
 */
@Entity
@Table(name = "journey_contents")
public class JourneyContentJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private JourneyJpa journey;
    private Integer surfaceApplicationId;
    private VerticalMessageComponentType type;
    private String content;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Owning side of the journey relation. JourneyJpa.getJourneyContents maps back by this
     * property, so the journey_id column is written from here and not from the journey's list.
     */
    @ManyToOne
    @JoinColumn(name = "journey_id", nullable = false)
    public JourneyJpa getJourney() {
        return journey;
    }

    public void setJourney(JourneyJpa journey) {
        this.journey = journey;
    }

    @Column(name = "surface_application_id")
    public Integer getSurfaceApplicationId() {
        return surfaceApplicationId;
    }

    public void setSurfaceApplicationId(Integer surfaceApplicationId) {
        this.surfaceApplicationId = surfaceApplicationId;
    }

    /**
     * Stored as the enum constant's name, so renaming a constant breaks rows that already exist,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    public VerticalMessageComponentType getType() {
        return type;
    }

    public void setType(VerticalMessageComponentType type) {
        this.type = type;
    }

    /**
     * Mapped as a large object and read into a String through Hibernate's string clob type, so the
     * content is not limited to a varchar length.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "content")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
