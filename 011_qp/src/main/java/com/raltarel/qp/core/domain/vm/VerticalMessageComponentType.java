package com.raltarel.qp.core.domain.vm;

/**
 * Types of vertical message components.
 */
public enum VerticalMessageComponentType {

    IMAGE,
    TEXT,
    /**
     * Text printed on a ticket, kept separate from plain TEXT.
     */
    TICKET_TEXT
}
