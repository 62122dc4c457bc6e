/*
 * Maps a <ticketTemplate> element onto a field-bound JAXB bean exposed through the TicketTemplate
 * interface. id, name, width, height and modifyTime are attributes, and the pages form a wrapped
 * list. JAXB sets the fields directly when reading, so the copy in setTicketTemplatePages applies
 * only to calls from program code.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ticket template whose pages are read and written as TicketTemplatePageXmlV2.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ticketTemplate")
public class TicketTemplateXmlV2 implements TicketTemplate {

    @XmlAttribute(name = "id")
    private Integer id;
    @XmlAttribute(name = "name", required = true)
    private String name;
    /**
     * width and height are primitive ints, so a missing attribute reads as 0, and both are always
     * written.
     */
    @XmlAttribute(name = "width", required = true)
    private int width;
    @XmlAttribute(name = "height", required = true)
    private int height;
    @XmlAttribute(name = "modifyTime")
    private Date modifyTime;
    /**
     * The list is typed by an interface, so the type attribute names TicketTemplatePageXmlV2 as
     * the class JAXB creates for each <ticketTemplatePage> when reading.
     */
    @XmlElementWrapper(name = "ticketTemplatePages")
    @XmlElement(name = "ticketTemplatePage", type = TicketTemplatePageXmlV2.class)
    private List<TicketTemplatePage> ticketTemplatePages;

    public TicketTemplateXmlV2() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public Date getModifyTime() {
        return modifyTime;
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Returns the field itself, so edits through the returned list change this template.
     */
    @Override
    public List<TicketTemplatePage> getTicketTemplatePages() {
        return ticketTemplatePages;
    }

    @Override
    public void setTicketTemplatePages(List<? extends TicketTemplatePage> ticketTemplatePages) {
        // Copies the entries into a new ArrayList, which also turns the wildcard list into the
        // field's type. Later changes to the caller's list do not reach this object, but the page
        // objects are shared. Example: a list of three pages gives a new list holding those same
        // three objects. Null stays null, so no wrapper is written.
        this.ticketTemplatePages = ticketTemplatePages == null ? null : new ArrayList<TicketTemplatePage>(ticketTemplatePages);
    }
}
