/*
 * Keeps an in-memory set of schedule mappings plus an id-to-key lookup, and answers queries by
 * linear scans over the set. reInitialize must run before the finders and again after each
 * schedule value change: it replaces the set with the union of cached and month mappings and
 * rebuilds the key lookup from the month mappings only. The three find methods skip mappings whose
 * schedule value is null.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingHolderImpl<MappingKey> implements MappingHolder<MappingKey> {

    /**
     * Not final because reInitialize swaps in a new set after clearing the old one, so a set
     * returned earlier by getMappingConcatination is left empty.
     */
    private Set<ScheduleMapping<MappingKey>> mappings = new HashSet<ScheduleMapping<MappingKey>>();
    private final Map<Integer, MappingKey> mappingKeys = new HashMap<Integer, MappingKey>();

    @Override
    public ScheduleMapping<MappingKey> findMapping(MappingKey mappingKey, Calendar startDate) {
        ScheduleMapping<MappingKey> foundMapping = null;

        for (ScheduleMapping<MappingKey> mapping : mappings) {
            boolean correctMappingKey = mappingKey.equals(mapping.getMappingKey());
            if (correctMappingKey) {
                if (mapping.getScheduleValue() != null) {
                    // Calendar.equals compares the time in milliseconds and the calendar settings
                    // such as time zone, so the start must match exactly, not just fall on the
                    // same day.
                    boolean correctStartDate = startDate.equals(mapping.getStartDate());
                    if (correctStartDate) {
                        foundMapping = mapping;
                        break;
                    }
                }
            }
        }

        return foundMapping;
    }

    @Override
    public ScheduleMapping<MappingKey> findNextMapping(MappingKey mappingKey, Calendar fromDate) {
        ScheduleMapping<MappingKey> foundMapping = null;

        for (ScheduleMapping<MappingKey> mapping : mappings) {

            boolean sameService = mappingKey.equals(mapping.getMappingKey());
            boolean dateAfter = mapping.getStartDate() != null && mapping.getStartDate().compareTo(fromDate) > 0;

            if (sameService && dateAfter && mapping.getScheduleValue() != null) {
                // Keeps the earliest start strictly after fromDate; e.g. starts on the 3rd, 10th
                // and 20th with fromDate the 5th give the 10th.
                if (foundMapping == null || mapping.getStartDate().before(foundMapping.getStartDate())) {
                    foundMapping = mapping;
                }
            }
        }

        return foundMapping;
    }

    @Override
    public ScheduleMapping<MappingKey> findPreviousMapping(MappingKey mappingKey, Calendar toDate) {
        ScheduleMapping<MappingKey> foundMapping = null;

        for (ScheduleMapping<MappingKey> mapping : mappings) {
            boolean sameService = mappingKey.equals(mapping.getMappingKey());
            boolean dateBefore = mapping.getStartDate() != null && mapping.getStartDate().compareTo(toDate) < 0;

            if (sameService && dateBefore && mapping.getScheduleValue() != null) {
                // Keeps the latest start strictly before toDate, whatever its end date; starts on
                // the 3rd and 10th with toDate the 10th give the 3rd.
                if (foundMapping == null || mapping.getStartDate().after(foundMapping.getStartDate())) {
                    foundMapping = mapping;
                }
            }
        }
        return foundMapping;
    }

    @Override
    public MappingKey findMappingKey(Integer mappingKeyId) {
        // Returns null for keys that appear only in cached mappings, since only month mappings
        // fill the lookup.
        return mappingKeys.get(mappingKeyId);
    }

    @Override
    public Set<ScheduleMapping<MappingKey>> getMappingConcatination() {
        return mappings;
    }

    @Override
    public void reInitialize(List<ScheduleMapping<MappingKey>> monthMappings, List<ScheduleMapping<MappingKey>> cachedMappings) {
        mappings.clear();
        mappingKeys.clear();
        // Cached mappings go first, so for equal mappings the cached instance is the one kept.
        mappings = CollectionUtils.union(cachedMappings, monthMappings);

        populateLookupMaps(monthMappings, mappingKeys);
    }

    /**
     * Populates a maps with loaded mappings
     */
    protected void populateLookupMaps(List<ScheduleMapping<MappingKey>> mappings, Map<Integer, MappingKey> mappingKeys) {
        // Keys of any other type are not indexed and cannot be resolved by findMappingKey; a later
        // mapping with the same id overwrites an earlier entry.
        for (ScheduleMapping<MappingKey> mapping : mappings) {
            if (mapping.getMappingKey() instanceof ServiceJpa) {
                mappingKeys.put(((ServiceJpa) mapping.getMappingKey()).getId(), mapping.getMappingKey());
            } else if (mapping.getMappingKey() instanceof SurfaceApplication) {
                mappingKeys.put(((SurfaceApplication) mapping.getMappingKey()).getId(), mapping.getMappingKey());
            }
        }
    }

}
