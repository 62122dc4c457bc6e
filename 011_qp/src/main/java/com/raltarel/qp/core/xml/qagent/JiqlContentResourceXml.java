/*
 * JAXB element contentResource pairing a file path with a checksum, both as attributes. It is
 * nested inside JiqlFontStyleXml and can also be a root element.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentResource")
public class JiqlContentResourceXml implements XmlUtil.Xml {

    @XmlAttribute(name = "filePath")
    private String filePath;

    /**
     * Kept as text; this class neither computes nor verifies it.
     */
    @XmlAttribute(name = "checksum")
    private String checksum;

    public JiqlContentResourceXml() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
