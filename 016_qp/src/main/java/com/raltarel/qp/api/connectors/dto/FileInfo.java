/*
 * Describes one file by name, size and modified date as a JAXB root element and Serializable bean.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * A primitive int, so it reads 0 rather than null when never set, and it cannot hold a size
     * above Integer.MAX_VALUE.
     */
    private int size;
    private String modifiedDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
