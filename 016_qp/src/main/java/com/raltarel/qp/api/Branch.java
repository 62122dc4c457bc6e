package com.raltarel.qp.api;

import java.util.TimeZone;

public interface Branch {

    Integer getId();

    void setId(Integer id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    TimeZone getTimeZone();

    void setTimeZone(TimeZone timeZone);
}
