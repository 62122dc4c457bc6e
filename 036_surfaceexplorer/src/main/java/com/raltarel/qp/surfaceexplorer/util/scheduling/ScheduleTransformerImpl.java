/*
 * Builds a month view of schedules. It first makes a list of day cells for the selected month,
 * then one row per mapping key, marking cells START, CONTINUE or END to draw each mapping's span.
 * Row cells line up with the timeline, so day d sits at index d - 1, and every marking step
 * depends on that. Mappings are laid into the rows in the set's iteration order, and a later start
 * can close an earlier open span on the day before.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.api.scheduling.WeekHolder;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.ScheduleItem;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.ScheduleNodeType;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.ScheduleRow;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.TimelineDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class ScheduleTransformerImpl<MappingKey> implements ScheduleTransformer<MappingKey> {

    /**
     * Returns one cell per day of the selected month, for example 29 cells for February 2024. It
     * returns an empty list when selectedDate is null, and in that case weekHolder is never used.
     */
    public List<TimelineDay> createTimeline(Calendar selectedDate, WeekHolder weekHolder) {
        List<TimelineDay> timeline = new ArrayList<TimelineDay>();
        if (selectedDate != null) {
            Calendar currentDate = Calendar.getInstance();
            Calendar tempDate = Calendar.getInstance();
            // Sets midnight of the selected month. The day given here is replaced on every pass
            // below before tempDate is read.
            tempDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), 0, 0, 0, 0);

            for (int i = 1; i <= selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                TimelineDay day = new TimelineDay();
                day.setDay(i);
                tempDate.set(Calendar.DAY_OF_MONTH, i);

                // Today is flagged only as today and its passed flag is left unset. Any other day
                // counts as passed when its midnight lies before the current instant.
                if (currentDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                        && currentDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
                        && currentDate.get(Calendar.DAY_OF_MONTH) == i) {
                    day.setToday(true);
                } else {
                    int selectedLessThanCurrent = tempDate.compareTo(currentDate);
                    boolean hasPassed = selectedLessThanCurrent < 0;
                    day.setPassed(hasPassed);
                }

                if (weekHolder.isWeekend(tempDate)) {
                    day.setWeekend(true);
                }
                timeline.add(day);
            }
        }
        return timeline;
    }

    /**
     * Rows are created in first-seen key order, each starting as EMPTY cells from the timeline, so
     * timeline must be the one built for selectedDate. A mapping with a null schedule value still
     * creates its row but marks no cells.
     */
    public List<ScheduleRow<MappingKey>> createScheduleRows(Set<ScheduleMapping<MappingKey>> mappings,
            List<TimelineDay> timeline, Calendar selectedDate) {
        List<ScheduleRow<MappingKey>> rows = new ArrayList<ScheduleRow<MappingKey>>();
        for (ScheduleMapping<MappingKey> mapping : mappings) {
            MappingKey mappingKey = mapping.getMappingKey();
            ScheduleRow<MappingKey> row = findRow(rows, mappingKey);

            if (row == null) {
                List<ScheduleItem> empty = getEmptyRow(timeline);
                row = new ScheduleRow<MappingKey>();
                row.setMappingKey(mappingKey);
                row.setItems(empty);
                rows.add(row);
            }
            if (mapping.getScheduleValue() != null) {
                addToSchedule(mapping, row.getItems(), selectedDate);
            }

        }
        return rows;
    }

    /**
     * Linear search using equals on each row's stored key. It returns null when no row matches,
     * and the caller then creates the row.
     */
    protected ScheduleRow<MappingKey> findRow(List<ScheduleRow<MappingKey>> rows, MappingKey key) {
        ScheduleRow<MappingKey> row = null;
        for (ScheduleRow<MappingKey> r : rows) {
            if (r.getMappingKey().equals(key)) {
                row = r;
                break;
            }
        }
        return row;
    }

    protected List<ScheduleItem> getEmptyRow(List<TimelineDay> timeline) {
        List<ScheduleItem> empty = new ArrayList<ScheduleItem>();
        for (TimelineDay day : timeline) {
            empty.add(new ScheduleItem(ScheduleNodeType.EMPTY, day, null, false));
        }
        return empty;
    }

    /**
     * Marks one mapping's cells within the selected month. The END cell is set before the CONTINUE
     * fill because that fill stops at the first cell that is neither EMPTY nor CONTINUE. Example:
     * a mapping from the 3rd to the 7th makes index 2 START, index 6 END, and indices 3 to 5
     * CONTINUE. A null end date never matches the month, so that span runs to the row's end or to
     * the next START.
     */
    protected void addToSchedule(ScheduleMapping<MappingKey> mapping, List<ScheduleItem> row, Calendar selectedDate) {
        boolean startInSameYear = mapping.getStartDate().get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);
        boolean startInSameMonth = mapping.getStartDate().get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH);

        boolean endInSameYear = mapping.getEndDate() != null
                && (mapping.getEndDate().get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR));
        boolean endInSameMonth = mapping.getEndDate() != null
                && (mapping.getEndDate().get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH));

        if (startInSameYear && startInSameMonth) {
            addStartDay(mapping, row);
        }

        // A one-day mapping, whose start equals its end, keeps only its START cell.
        if (endInSameYear && endInSameMonth && !mapping.getStartDate().equals(mapping.getEndDate())) {
            addEndDay(mapping, row);
        }

        if (startInSameYear && startInSameMonth && !mapping.getStartDate().equals(mapping.getEndDate())) {
            addContinueDays(mapping, row);
        }

        // A mapping that began before this month (compareTo below 1 means on or before
        // selectedDate) is drawn as CONTINUE from day 1 up to the first cell already taken, such
        // as its own END.
        if (!(startInSameYear && startInSameMonth) && (mapping.getStartDate().compareTo(selectedDate) < 1)) {
            for (int i = 0; i < row.size(); i++) {
                ScheduleItem currentNode = row.get(i);
                if (!currentNode.getNodeType().equals(ScheduleNodeType.EMPTY)) {
                    break;
                }
                currentNode.setNodeType(ScheduleNodeType.CONTINUE);
                currentNode.setScheduleValue(mapping.getScheduleValue());
                currentNode.setChanged(mapping.isChanged());
                currentNode.setDateOfStart(mapping.getStartDate());
                currentNode.setDateOfEnd(mapping.getEndDate());
                row.set(i, currentNode);
            }
        }
    }

    /**
     * The start date must fall in the row's month, or the index points at the wrong cell or lies
     * out of range. If the cell before holds CONTINUE, it becomes END. Example: an open span over
     * days 1 to 31, followed by a start on the 10th, now ends on the 9th.
     */
    protected void addStartDay(ScheduleMapping<MappingKey> mapping, List<ScheduleItem> row) {
        Calendar startDate = mapping.getStartDate();
        int startDay = startDate.get(Calendar.DAY_OF_MONTH);
        int startIndex = startDay - 1;
        ScheduleItem startNode = row.get(startIndex);
        startNode.setNodeType(ScheduleNodeType.START);
        startNode.setScheduleValue(mapping.getScheduleValue());
        startNode.setChanged(mapping.isChanged());
        startNode.setDateOfStart(mapping.getStartDate());
        startNode.setDateOfEnd(mapping.getEndDate());
        if (startIndex > 0 && row.get(startIndex - 1).getNodeType().equals(ScheduleNodeType.CONTINUE)) {
            row.get(startIndex - 1).setNodeType(ScheduleNodeType.END);
        }
    }

    /**
     * Marks the cell for the end day and does nothing when the end date is null.
     */
    protected void addEndDay(ScheduleMapping<MappingKey> mapping, List<ScheduleItem> row) {
        Calendar endDate = mapping.getEndDate();
        if (endDate != null) {
            int endDay = endDate.get(Calendar.DAY_OF_MONTH);
            int endIndex = endDay - 1;
            ScheduleItem endNode = row.get(endIndex);
            endNode.setNodeType(ScheduleNodeType.END);
            endNode.setScheduleValue(mapping.getScheduleValue());
            endNode.setChanged(mapping.isChanged());
            endNode.setDateOfStart(mapping.getStartDate());
            endNode.setDateOfEnd(mapping.getEndDate());
        }
    }

    /**
     * Overwrites EMPTY and CONTINUE cells, so it can replace an earlier open span, and stops at
     * any START or END. A cell directly before another START becomes END instead, closing this
     * span the day before that start.
     */
    protected void addContinueDays(ScheduleMapping<MappingKey> mapping, List<ScheduleItem> row) {
        Calendar startDate = mapping.getStartDate();
        int startDay = startDate.get(Calendar.DAY_OF_MONTH);
        int startIndex = startDay - 1;
        for (int i = startIndex + 1; i < row.size(); i++) {
            ScheduleItem currentNode = row.get(i);
            ScheduleItem nextNode = null;
            if (i + 1 < row.size()) {
                nextNode = row.get(i + 1);
            }

            if (!currentNode.getNodeType().equals(ScheduleNodeType.EMPTY)
                    && !currentNode.getNodeType().equals(ScheduleNodeType.CONTINUE)) {
                break;
            }
            if (nextNode != null && nextNode.getNodeType().equals(ScheduleNodeType.START)) {
                currentNode.setNodeType(ScheduleNodeType.END);
            } else {
                currentNode.setNodeType(ScheduleNodeType.CONTINUE);
            }
            currentNode.setScheduleValue(mapping.getScheduleValue());
            currentNode.setChanged(mapping.isChanged());
            currentNode.setDateOfStart(mapping.getStartDate());
            currentNode.setDateOfEnd(mapping.getEndDate());
            row.set(i, currentNode);
        }
    }
}
