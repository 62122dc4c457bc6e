/*
 * Describes a program of slides as a JAXB root element and Serializable bean, with an id, a name,
 * a description and a modify time held as a Date.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Program implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private Date modifyTime;
    private List<Slide> slides = new ArrayList<Slide>();

    /**
     * JAXB builds objects through a no-argument constructor like this one, and the slide list
     * stays at its empty default.
     */
    public Program() {
    }

    /**
     * Stores the slides list and the Date as given, without copying them, so a null slides
     * argument leaves getSlides returning null.
     */
    public Program(Integer id, String name, String description, List<Slide> slides, Date modifyTime) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.slides = slides;
        this.modifyTime = modifyTime;
    }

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
