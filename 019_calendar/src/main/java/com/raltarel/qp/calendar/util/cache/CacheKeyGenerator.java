/*
 * Builds an appointment cache key from the resource id and the start of the given day, in that
 * DateTime's own time zone.
 */
package com.raltarel.qp.calendar.util.cache;

import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.util.TimeUtil;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class CacheKeyGenerator {
    public String generateKey(Resource resource, DateTime localDateTime) {
        DateTime startOfDay = localDateTime.withTime(0, 0, 0, 0);
        return "" + resource.getId() + "-" + TimeUtil.formatAsString(startOfDay);
    }
}
