/*
 * Forwards device controller event facts to FactDeviceControllerEventDAO without any logic of its
 * own. It can insert an event, list the events for a date key and status key, fetch the previous
 * event, and give the date key of the first event. Every result, including a null, comes back
 * exactly as the DAO returns it.
 */
package com.raltarel.qp.stat.monitoring.unitevent.repository;

import com.raltarel.qp.stat.monitoring.unitevent.dao.FactDeviceControllerEventDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.FactDeviceControllerEvent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactDeviceControllerEventRepository {

    @Autowired
    private FactDeviceControllerEventDAO deviceEventControllerDAO;

    /**
     * Returns the DAO's insert result rather than the argument, so callers should keep the
     * returned object.
     */
    public FactDeviceControllerEvent insertFactEvent(FactDeviceControllerEvent deviceEvent) {
        return deviceEventControllerDAO.insert(deviceEvent);
    }

    public List<FactDeviceControllerEvent> findDeviceEvents(Integer dateKey, Long asfDeviceStatusKey) {
        return deviceEventControllerDAO.findDeviceControllerEvents(dateKey, asfDeviceStatusKey);
    }

    public FactDeviceControllerEvent getPreviousDeviceEvent(Integer dateKey, Long asfDeviceStatusKey) {
        return deviceEventControllerDAO.getPreviousDeviceControllerEvent(dateKey, asfDeviceStatusKey);
    }

    public Integer getDateKeyForFirstDeviceEvent(Long asfDeviceStatusKey) {
        return deviceEventControllerDAO.getDateKeyForFirstEvent(asfDeviceStatusKey);
    }
}
