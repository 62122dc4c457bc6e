/*
 * An empty public class that declares no fields and no methods.
 */
package com.raltarel.qp.core.domain;

public class CacheStatisticsLogger {
}
