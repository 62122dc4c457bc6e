package com.raltarel.qp.core.api.mcm;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
* The display settings as defined in MCM
*/
@XmlRootElement
public class DisplaySettings implements Serializable {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The time in seconds between check for updates in all-time-slots.xml.
     */
    private int mediaUpdateTime;

    /**
     * The resolution of media original.
     */
    private String resolution;

    /**
     * A bandwidth limit, if sent, play at this rate when html5, flash or other online-web-pages are included in
     * playlist. This is given in kbit/s.
     */
    private String bandwidthLimit;

    /**
     * A pre-defined reset time used to restart a player timely.
     */
    private String resetTime;

    private List<String> contentList;

    /**
     * The time zone id.
     */
    private String timeZone;

    /**
     * An int, so it reads 0 when never set or absent from the XML; the value is in seconds.
     */
    public int getMediaUpdateTime() {
        return mediaUpdateTime;
    }

    public void setMediaUpdateTime(int mediaUpdateTime) {
        this.mediaUpdateTime = mediaUpdateTime;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * Null when no limit was sent; the value is in kbit/s.
     */
    public String getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(String bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    /**
     * Returns the stored list, which may be null when never set.
     */
    public List<String> getContentList() {
        return contentList;
    }

    public void setContentList(List<String> contentList) {
        this.contentList = contentList;
    }

    public String getResetTime() {
        return resetTime;
    }

    public void setResetTime(String resetTime) {
        this.resetTime = resetTime;
    }

    /**
     * Stored as given; nothing here checks that the id names a real time zone.
     */
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
