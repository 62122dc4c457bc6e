package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.api.scheduling.WeekHolder;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.ScheduleRow;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.TimelineDay;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Transforms schedule mappings into schedule rows and time lines
 */
public interface ScheduleTransformer<MappingKey> {

    /**
     * Creates a timeline based on the weeks supplied. All the elements within the weekHolder are considered valid.
     */
    List<TimelineDay> createTimeline(Calendar selectedDate, WeekHolder weekHolder);

    /**
     * Creates a list of schedule row-s based on the mappings supplied
     */
    List<ScheduleRow<MappingKey>> createScheduleRows(Set<ScheduleMapping<MappingKey>> mappings, List<TimelineDay> timeLine, Calendar selectedDate);
}
