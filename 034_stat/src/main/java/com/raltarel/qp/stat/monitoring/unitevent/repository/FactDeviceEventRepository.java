/*
 * Passes device event facts straight through to FactDeviceEventDAO. It covers inserting an event,
 * listing the events for a date key and status key, fetching the previous event, and finding the
 * first event's date key. Results, including nulls, are returned unchanged.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.FactDeviceEventDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceEvent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactDeviceEventRepository {

    @Autowired
    private FactDeviceEventDAO deviceEventDAO;


    /**
     * Returns whatever the DAO's insert returns, so callers should use that object rather than the
     * argument.
     */
    public FactDeviceEvent insertFactEvent(FactDeviceEvent deviceEvent) {
        return deviceEventDAO.insert(deviceEvent);
    }

    public List<FactDeviceEvent> findDeviceEvents(Integer dateKey, Long asfDeviceStatusKey) {
        return deviceEventDAO.findDeviceEvents(dateKey, asfDeviceStatusKey);
    }

    public FactDeviceEvent getPreviousDeviceEvent(Integer dateKey, Long asfDeviceStatusKey) {
        return deviceEventDAO.getPreviousDeviceEvent(dateKey, asfDeviceStatusKey);
    }

    public Integer getDateKeyForFirstDeviceEvent(Long asfDeviceStatusKey) {
        return deviceEventDAO.getDateKeyForFirstEvent(asfDeviceStatusKey);
    }
}
