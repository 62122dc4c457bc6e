package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ticket template whose pages are read and written as TicketTemplatePageXml.
 */
@XmlRootElement(name = "ticketTemplate")
public class TicketTemplateXml implements TicketTemplate {
    private Integer id;
    private String name;
    private int width;
    private int height;
    private Date modifyTime;
    private List<TicketTemplatePageXml> ticketTemplatePages;

    public TicketTemplateXml() {
    }

    @Override
    @XmlAttribute(name = "id")
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @XmlAttribute(name = "width", required = true)
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    @XmlAttribute(name = "height", required = true)
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    @XmlAttribute(name = "modifyTime")
    public Date getModifyTime() {
        return modifyTime;
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    @XmlElementWrapper(name = "ticketTemplatePages")
    @XmlElement(name = "ticketTemplatePage", type = TicketTemplatePageXml.class)
    public List<TicketTemplatePageXml> getTicketTemplatePages() {
        return ticketTemplatePages;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setTicketTemplatePages(List<? extends TicketTemplatePage> ticketTemplatePages) {
        this.ticketTemplatePages = ticketTemplatePages == null ? null
                : new ArrayList<TicketTemplatePageXml>((List<TicketTemplatePageXml>) ticketTemplatePages);
    }
}
