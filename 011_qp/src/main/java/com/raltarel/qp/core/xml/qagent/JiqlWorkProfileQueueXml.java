/*
 * Maps a <queue> element with id, order and type attributes onto a plain bean. JAXB fills and
 * writes the fields directly, so the getters and setters serve program code only.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queue")
public class JiqlWorkProfileQueueXml implements XmlUtil.Xml {

    /**
     * id and order are Integer rather than int, so a missing attribute reads back as null instead
     * of 0. A null value is left out of the written XML.
     */
    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "order")
    private Integer order;

    @XmlAttribute(name = "type")
    private QueueType type;

    public JiqlWorkProfileQueueXml() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public QueueType getType() {
        return type;
    }

    public void setType(QueueType type) {
        this.type = type;
    }
}
