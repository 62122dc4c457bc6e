/*
 * Wraps a list of AppointmentHistory entries in a single JAXB root element so the list is
 * marshalled as one object.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HistoryWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so an unfilled wrapper yields an empty list rather than null.
     */
    private List<AppointmentHistory> history = new ArrayList<AppointmentHistory>();

    public List<AppointmentHistory> getHistory() {
        return history;
    }

    public void setHistory(List<AppointmentHistory> history) {
        this.history = history;
    }
}
