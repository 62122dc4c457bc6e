package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Holds all the mappings <br>
 * MappingKey = the key the mappings belong to
 *
 */
public interface MappingHolder<MappingKey> {
    /**
     * Finds the mapping that starts on the specified start date
     */
    ScheduleMapping<MappingKey> findMapping(MappingKey mappingKey, Calendar startDate);

    /**
     * Finds next mapping for the specified mapping key within the originating mappings. This might mean that the found mapping is not within the range.
     * It is merely the next mapping that will affect
     */
    ScheduleMapping<MappingKey> findNextMapping(MappingKey mappingKey, Calendar calendar);

    /**
     * Finds previous mapping regardless if it has any "endDate" or not.
     */
    ScheduleMapping<MappingKey> findPreviousMapping(MappingKey mappingKey, Calendar toDate);

    /**
     * Given the specified mappingKeyId this method will find the entity in context
     */
    MappingKey findMappingKey(Integer mappingKeyId);

    /**
     * Returns all mappings concatenated. Any removed mappings or new mappings will also be merged into this list
     */
    Set<ScheduleMapping<MappingKey>> getMappingConcatination();

    /**
     * Needs to be called when an schedule value has been changed
     */
    void reInitialize(List<ScheduleMapping<MappingKey>> monthMappings, List<ScheduleMapping<MappingKey>> cachedMappings);
}
