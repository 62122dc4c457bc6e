/*
 * Bean for a statistics message made of a serial, a name and a list of Data entries, filled and
 * read through plain accessors.
 */
package com.raltarel.qp.stat.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Version 1 statistics message (it has no client_version); read and converted to StatMessageV2.
 */
public class StatMessage {

    private String serial;
    private String name;
    /**
     * Starts as an empty list, so getData returns no null for a message that never had data set.
     * setData can still replace it with null.
     */
    private List<Data> data = new ArrayList<Data>();

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }
}
