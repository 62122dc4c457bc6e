package com.raltarel.qp.api.event;

/**
 * Lists service point event kinds: open, close, generic, and pool populated.
 */
public enum ServicePointEventType {
    SERVICE_POINT_OPEN,
    SERVICE_POINT_CLOSE,
    SERVICE_POINT_GENERIC,
    SP_POOL_POPULATED
}
