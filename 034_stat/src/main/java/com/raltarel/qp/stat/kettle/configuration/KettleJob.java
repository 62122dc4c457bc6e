/*
 * Holds one job entry of the stat job configuration, filled by JAXB from a job element. Its
 * attributes give the job file name, the event-count and minute thresholds, a batch limit and an
 * optional timeout, and its event children list the events that trigger it. jobState is not bound
 * to XML; it is set and read through its accessors only.
 */
package com.raltarel.qp.stat.kettle.configuration;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "job")
public class KettleJob implements Serializable {

    /**
     * Outcome of a job run, held in jobState; it never comes from the configuration file.
     */
    public enum JobState {
        SUCCESS, FAILED_DUE_TO_ERROR
    }

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public KettleJob() {
    }

    private String filename;
    private Integer maxEventsBeforeProcessing;
    private Integer maxTimeInMinutesBeforeProcessing;
    private Integer batchLimit;
    private List<KettleJobEvent> events;

    /**
     * Null when the optional timeout attribute is absent.
     */
    private Integer timeout;

    /**
     * Stays null until setJobState is called.
     */
    private JobState jobState = null;

    public KettleJob(String filename) {
        this.filename = filename;
    }

    public JobState getJobState() {
        return jobState;
    }

    public void setJobState(JobState jobState) {
        this.jobState = jobState;
    }

    public String getFilename() {
        return filename;
    }

    @XmlAttribute(name = "filename", required = true)
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getMaxEventsBeforeProcessing() {
        return maxEventsBeforeProcessing;
    }

    /**
     * KettleJobConfigurationValidator rejects this for jobs without events and sets it to 1 for
     * jobs with events when neither threshold is given.
     */
    @XmlAttribute(name = "max-events-before-processing", required = true)
    public void setMaxEventsBeforeProcessing(Integer maxEventsBeforeProcessing) {
        this.maxEventsBeforeProcessing = maxEventsBeforeProcessing;
    }

    public Integer getMaxTimeInMinutesBeforeProcessing() {
        return maxTimeInMinutesBeforeProcessing;
    }

    /**
     * The XML name omits the unit; the value is read as minutes.
     */
    @XmlAttribute(name = "max-time-before-processing", required = true)
    public void setMaxTimeInMinutesBeforeProcessing(Integer maxTimeInMinutesBeforeProcessing) {
        this.maxTimeInMinutesBeforeProcessing = maxTimeInMinutesBeforeProcessing;
    }

    public Integer getBatchLimit() {
        return batchLimit;
    }

    @XmlAttribute(name = "batch-limit", required = true)
    public void setBatchLimit(Integer batchLimit) {
        this.batchLimit = batchLimit;
    }

    public List<KettleJobEvent> getEvents() {
        return events;
    }

    @XmlAttribute(name = "timeout", required = false)
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Each repeated event child becomes one list element; the list stays null when there are none.
     */
    @XmlElement(name = "event")
    public void setEvents(List<KettleJobEvent> events) {
        this.events = events;
    }

    /**
     * The timeout is not included in this text.
     */
    @Override
    public String toString() {
        return "KettleJob{" +
                "filename='" + filename + '\'' +
                ", maxEventsBeforeProcessing=" + maxEventsBeforeProcessing +
                ", maxTimeInMinutesBeforeProcessing=" + maxTimeInMinutesBeforeProcessing +
                ", batchLimit=" + batchLimit +
                ", jobState=" + jobState +
                ", events=" + events +
                '}';
    }

}
