package com.raltarel.qp.core.agent;

/**
 * The groups of configuration that can be modified.
 */
public enum ConfigurationGroup {
    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    NOT_APPLICABLE, USER, SURFACE_APPLICATION, TICKET_TEMPLATE, PLAYLIST, JOURNEY, FONTS, MEDIA, PLUGINS, APPOINTMENT_CREATED, APPOINTMENT_ARRIVED;
}
