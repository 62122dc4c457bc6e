package com.raltarel.qp.api.handlers;

/**
 * Marks the managers that handle commands and events of the core.
 */
public interface CommonManager {
}
