package com.raltarel.qp.jiql.core.journey;

public interface JourneyScheduleManager {
}
