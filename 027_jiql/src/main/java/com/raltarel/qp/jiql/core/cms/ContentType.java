/*
 * Content kinds used to key synchronization state and route completion.
 */
package com.raltarel.qp.jiql.core.cms;

public enum ContentType {
    SURFACE,
    TICKET,
    JOURNEY,
    PLAYLIST,
    UTT,
    WIDGET,
    AGENT_PROFILE,
    PLUGIN
}
