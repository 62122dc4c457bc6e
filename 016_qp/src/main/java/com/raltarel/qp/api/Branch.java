package com.raltarel.qp.api;

import java.util.TimeZone;

public interface Branch {

    Integer getId();

    String getName();

    String getDescription();

    TimeZone getTimeZone();
}
