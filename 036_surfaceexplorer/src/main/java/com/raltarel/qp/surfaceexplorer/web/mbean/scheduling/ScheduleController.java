/*
 * Contract for a scheduling view's controller: supply paged rows per key and report the mapping
 * and value selected for the chosen day. It also applies start, end and removal actions on that
 * day in response to JSF action events.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.vm.ScheduleValue;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.List;

import javax.faces.event.ActionEvent;

public interface ScheduleController<MappingKey, MappingValue> {
    List<ScheduleRow<MappingKey>> getScheduleRows() throws QException;

    ScheduleValue getSelectedScheduleValue();

    ScheduleMapping<MappingKey> getSelectedMapping();

    void setStartOnSelectedDay(ActionEvent actionEvent) throws QException;

    void setEndOnSelectedDay(ActionEvent actionEvent) throws QException;

    void removeAddedOnSelectedDay(ActionEvent actionEvent) throws QException;
}
