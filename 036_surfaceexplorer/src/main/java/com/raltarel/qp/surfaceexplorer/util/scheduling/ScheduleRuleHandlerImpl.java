/*
 * Merges a newly selected schedule value into a neighbouring mapping that already carries the same
 * value. It edits those mappings in place and flags them changed instead of creating a new one.
 * Values count as equal when their ids match.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.domain.vm.ScheduleValue;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;

/**
 * Handles business logic when modifying existing schedule mappings.
 */
public class ScheduleRuleHandlerImpl implements ScheduleRuleHandler {

    @Override
    public boolean mergeIfPossible(Calendar selectedDate, ScheduleValue selectedScheduleValue, ScheduleMapping<?> previousMapping, ScheduleMapping<?> nextMapping) {
        boolean mergeDone = false;

        // Merging with next needs no adjacency check, because next's start is simply moved back to
        // the selected date.
        boolean mergeWithNext = nextMapping != null && nextMapping.getScheduleValue() != null && nextMapping.getScheduleValue().getId().equals(selectedScheduleValue.getId());

        Calendar yesterDay = (Calendar) selectedDate.clone();
        ScheduleUtils.decreaseByOneDay(yesterDay);

        // Previous merges only when it ends exactly the day before the selected date; e.g.
        // selecting the 15th needs previous to end on the 14th.
        boolean mergeWithPrevious = previousMapping != null && previousMapping.getScheduleValue() != null && previousMapping.getScheduleValue().getId().equals(selectedScheduleValue.getId()) && yesterDay.equals(previousMapping.getEndDate());

        if (mergeWithNext && mergeWithPrevious) {
            mergehNextAndPrevious(previousMapping, nextMapping);
            mergeDone = true;
        } else if (mergeWithNext) {
            mergeNext(selectedDate, nextMapping);
            mergeDone = true;
        } else if (mergeWithPrevious) {
            mergePrevious(previousMapping, nextMapping);
            mergeDone = true;
        }

        return mergeDone;
    }

    protected void mergehNextAndPrevious(ScheduleMapping<?> previousMapping, ScheduleMapping<?> nextMapping) {
        previousMapping.setEndDate(nextMapping.getEndDate());
        // Nulling the value marks next as removed, and MappingHolderImpl's find methods then skip
        // it.
        nextMapping.setScheduleValue(null);

        previousMapping.setChanged(true);
        nextMapping.setChanged(true);
    }

    protected void mergeNext(Calendar selectedDate, ScheduleMapping<?> nextMapping) {
        // Next keeps its end date; only its start moves back.
        nextMapping.setStartDate(selectedDate);
        nextMapping.setChanged(true);
    }

    protected void mergePrevious(ScheduleMapping<?> previousMapping, ScheduleMapping<?> nextMapping) {
        if (nextMapping == null) {
            // With no next mapping, previous's end date is cleared.
            previousMapping.setEndDate(null);
        } else {
            // Cloned so that stepping back a day leaves next's start untouched; e.g. next starting
            // on the 20th makes previous end on the 19th.
            Calendar endDate = (Calendar) nextMapping.getStartDate().clone();
            ScheduleUtils.decreaseByOneDay(endDate);
            previousMapping.setEndDate(endDate);
        }

        previousMapping.setChanged(true);
    }
}
