/*
 * Empty serializable base with no state of its own; subclasses add the fields they report.
 */
package com.raltarel.qp.core.common;

import java.io.Serializable;

/**
 * Base of the status reports of the system's parts, such as AgentStatus.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;
}
