/*
 * Plain data holder for one schedule entry: a list of day names and a time range string, both
 * stored as given, with no parsing or checks.
 */
package com.raltarel.qp.jiql.core.cms;

import java.util.List;

/**
 * One entry of the media download schedule setting, e.g. {"days":["mon","tue"],"time":"08:00-17:00"}.
 */
public class MediaDownloadScheduleItem {

    private List<String> days;
    private String time;

    public List<String> getDays() {
        return days;
    }

    public void setDays(List<String> days) {
        this.days = days;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
