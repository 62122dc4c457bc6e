/*
 * JAXB mapping for a "unitCommand" element. The required "name" attribute is stored in command,
 * and repeated "unitCommandHandler" children, each a CommandHandlerXml, sit directly under it with
 * no wrapper.
 */
package com.raltarel.qp.core.xml.template;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "unitCommand")
public class UnitCommandXml {

    /**
     * The XML attribute is "name" even though the field is called command.
     */
    @XmlAttribute(name = "name", required = true)
    protected String command;
    /**
     * Each "unitCommandHandler" child adds one CommandHandlerXml in document order.
     */
    @XmlElement(name = "unitCommandHandler", required = true)
    private List<CommandHandlerXml> unitCommandHandlers;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<CommandHandlerXml> getUnitCommandHandlers() {
        return unitCommandHandlers;
    }

    public void setUnitCommandHandlers(List<CommandHandlerXml> unitCommandHandlers) {
        this.unitCommandHandlers = unitCommandHandlers;
    }
}
