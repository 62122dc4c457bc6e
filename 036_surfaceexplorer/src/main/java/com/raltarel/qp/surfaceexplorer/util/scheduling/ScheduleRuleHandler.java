package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.domain.vm.ScheduleValue;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;

/**
 * Handles business logic when modifying existing schedule mappings.
 */
public interface ScheduleRuleHandler {

    /**
     * In order to get a small dataset The ScheduleRuleHandler will attempt to merge a new value with
     * an existing value whenever possible.
     * <br>
     * Check with the other mappers if they meet the criteria below
     * <pre>
     * <ol>
     *   <li>new value merges with next value
     *       <ul>
     *       <li>set next startdate to selected date
     *       <li>next mapping end date not changed
     *       </ul>
     *   </li>
     *   <li>new value merges with previous value
     *       <ul>
     *       <li>set end date of previous mapping to day before startDate of next mapping, or to null if there is no next mapping
     *       </ul>
     *   </li>
     *   <li>new value merges with both previous and next value
     *       <ul>
     *       <li>set end date of previous mapping to end date of next mapping
     *       <li>The next mapping is being cleared (Removed).
     *       </ul>
     *   </li>
     * </ol>
     * </pre>
     * Returns true if a merge was done.
     */
    boolean mergeIfPossible(Calendar selectedDate, ScheduleValue selectedScheduleValue, ScheduleMapping<?> previousMapping, ScheduleMapping<?> nextMapping);
}
