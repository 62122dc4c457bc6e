/*
 * Builds events as QPEvent objects, each factory method filling in the event type, name and
 * parameters for one kind of notice or command. Most methods stamp the event with the current
 * local time from TimeUtil and a unit id of -1. createUnitIdInUseEvent uses the given device id
 * instead, and createJiqlEvent sets neither time nor unit. Several of the public string constants
 * serve as parameter keys, so code reading these events can look values up by the same names.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.util.TimeUtil;
import com.raltarel.qp.core.common.QPEvent;

import java.util.List;

public class EventFactory
{

    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    public static final String DOWNLOAD_IMMEDIATE="DOWNLOAD_IMMEDIATE";
    public static final String WIDGET_IDENTIFIER="WIDGET_IDENTIFIER";
    public static final String WIDGET_VERSION="WIDGET_VERSION";

    public static final String DEVICE_CODE_ENTRIES = "DEVICE_CODE_ENTRIES";
    public static final String WHITELIEST_ENTRIES = "WHITELIEST_ENTRIES";

    public static final String MEDIA_FILE_SIZE = "MEDIA_FILE_SIZE";
    public static final String MEDIA_FILE_NAME = "MEDIA_FILE_NAME";
    public static final String MEDIA_FILE_PATH = "MEDIA_FILE_PATH";


    /**
     * Connection-lost notice: the agent id goes under the literal key "qAgentId", the same key
     * createJiqlEvent uses.
     */
    public static Event createQAgentDisconnectEvent(String id)
    {
       QPEvent evt = new QPEvent();
        evt.setEventType(EventType.CONNECTION);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        evt.setEventName("CONNECTION_LOST");
        evt.setUnitId(-1L);
        evt.setParameter("qAgentId", id);
        return evt;
    }

    /**
     * forceImmediate is stored under DOWNLOAD_IMMEDIATE as a boolean, not as text, so readers must
     * expect that type.
     */
    public static Event createWidgetAvailableCommand(String url, String version, String widgetIdentifier, boolean forceImmediate)
    {
        QPEvent evt = new QPEvent();
        evt.setEventType(EventType.WIDGET);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        evt.setEventName("WIDGET_AVAILABLE");
        evt.setUnitId(-1L);
        evt.setParameter(DOWNLOAD_URL, url);
        evt.setParameter(WIDGET_VERSION,version);
        evt.setParameter(WIDGET_IDENTIFIER,widgetIdentifier);
        evt.setParameter(DOWNLOAD_IMMEDIATE, forceImmediate);
        return evt;
    }

    public static Event createWidgetDownloadEvent(String downloadUrl)
    {
        QPEvent evt = new QPEvent();
        evt.setEventType(EventType.WIDGET);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        evt.setEventName("WIDGET_DOWNLOAD");
        evt.setUnitId(-1L);
        evt.setParameter(DOWNLOAD_URL, downloadUrl);
        return evt;
    }

    /**
     * Both lists are copied into arrays before being stored; an empty list gives an empty array,
     * and a null list throws NullPointerException at toArray.
     */
    public static Event createWidgetMetaDataEvent(List<String> whiteList, List<Integer> deviceCodes)
    {
        QPEvent evt = new QPEvent();
        evt.setEventType(EventType.WIDGET);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        evt.setEventName("SYNC_WIDGET_METADATA");
        evt.setUnitId(-1L);
        evt.setParameter(WHITELIEST_ENTRIES, whiteList.toArray(new String[0]));
        evt.setParameter(DEVICE_CODE_ENTRIES, deviceCodes.toArray(new Integer[0]));
        return evt;
    }

    /**
     * Unlike the other factories, this one returns the concrete QPEvent type and carries the
     * device id as its unit id.
     */
    public static QPEvent createUnitIdInUseEvent(Long deviceId)
    {
        QPEvent evt = new QPEvent();
        evt.setEventName("UNITID_IN_USE");
        evt.setEventType(EventType.CFM);
        evt.setUnitId(deviceId);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        return evt;
    }

    /**
     * Wraps any Event in a new QPEvent through QPEvent's Event constructor, so callers get the
     * concrete type with its setters.
     */
    public static QPEvent copy(Event event)
    {
        return new QPEvent(event);
    }

    /**
     * Sets only the agent id, name and type; time and unit id are left at whatever QPEvent
     * defaults to.
     */
    public static Event createJiqlEvent(String agentId, String evtName, EventType eventType)
    {
        QPEvent evt = new QPEvent();
        evt.setParameter("qAgentId", agentId);
        evt.setEventName(evtName);
        evt.setEventType(eventType);
        return evt;
    }

    /**
     * The caller supplies the event name, so one method covers several media events; the keys here
     * are literals rather than the class constants.
     */
    public static Event createDownloadMediaResourceEvent(String eventName, String downloadUrl, String filePathOnAgent)
    {
        QPEvent evt = new QPEvent();
        evt.setEventType(EventType.CMS);
        evt.setTime(TimeUtil.getCurrentLocalTimeAsString());
        evt.setEventName(eventName);
        evt.setParameter("dowloadUrl", downloadUrl);
        evt.setParameter("pathOnAgent",filePathOnAgent);
        return evt;
    }
}
