/*
 * Reads configuration values by key and lists the keys present.
 */
package com.raltarel.qp.api;

import java.io.Serializable;
import java.util.List;

/**
 * Named configuration values.
 */
public interface Configuration {

    Serializable get(String key);

    List<String> getParameterNames();
}
