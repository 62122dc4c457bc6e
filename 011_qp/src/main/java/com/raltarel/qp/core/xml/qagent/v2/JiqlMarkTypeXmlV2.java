/*
 * Maps a <markType> element onto a field-bound JAXB bean. The element has id, name and description
 * attributes and a <marks> wrapper of <mark> children, each a JiqlMarkXml. Marks can be replaced
 * wholesale with setMarks or appended with addMarks.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlMarkXml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "markType")
public class JiqlMarkTypeXmlV2 implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "description")
    private String description;

    @XmlElementWrapper(name = "marks")
    @XmlElement(name = "mark")
    private List<JiqlMarkXml> marks;

    public JiqlMarkTypeXmlV2() {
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

    public List<JiqlMarkXml> getMarks() {
        return marks;
    }

    public void setMarks(List<JiqlMarkXml> marks) {
        this.marks = marks;
    }

    /**
     * Creates the list on first use, so appending works even on a type read without a <marks>
     * element. Appends go, in order and with duplicates kept, into whatever list setMarks stored.
     * A null argument throws NullPointerException from addAll. Example: with marks null, adding
     * two marks gives a new list of 2, and adding one more gives 3.
     */
    public void addMarks(List<JiqlMarkXml> marks) {
        if (this.marks == null) {
            this.marks = new ArrayList<JiqlMarkXml>();
        }
        this.marks.addAll(marks);
    }
}
