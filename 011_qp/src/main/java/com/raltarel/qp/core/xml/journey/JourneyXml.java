/*
 * JAXB root element journey: id, name and modification time are attributes, workstationMessage is
 * a child element, and the journey contents sit inside a journeyContents wrapper. It implements
 * XmlUtil.Xml, so XmlUtil writes and reads it. The contents list is created lazily by
 * addJourneyContent.
 */
package com.raltarel.qp.core.xml.journey;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "journey")
public class JourneyXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Kept as text; no date format is applied or checked here.
     */
    @XmlAttribute(name = "modifyTime")
    private String modifyTime;

    @XmlElement(name = "workstationMessage")
    private String workstationMessage;

    /**
     * The wrapper produces journeyContents around repeated journeyContent elements. A null list
     * leaves the wrapper out entirely, while an empty list writes an empty wrapper.
     */
    @XmlElementWrapper(name = "journeyContents")
    @XmlElement(name = "journeyContent")
    private List<JourneyContentXml> journeyContents;

    public JourneyXml() {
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

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getWorkstationMessage() {
        return workstationMessage;
    }

    public void setWorkstationMessage(String workstationMessage) {
        this.workstationMessage = workstationMessage;
    }

    public List<JourneyContentXml> getJourneyContents() {
        return journeyContents;
    }

    /**
     * The given list is kept as is, so later changes made by the caller show up here.
     */
    public void setJourneyContents(List<JourneyContentXml> journeyContents) {
        this.journeyContents = journeyContents;
    }

    /**
     * Creates the list on first use, so adding works whether or not a list was set. A list
     * supplied through setJourneyContents is appended to in place and must support add.
     */
    public void addJourneyContent(JourneyContentXml journeyContent) {
        if (journeyContents == null) {
            journeyContents = new ArrayList<JourneyContentXml>();
        }
        journeyContents.add(journeyContent);
    }
}
