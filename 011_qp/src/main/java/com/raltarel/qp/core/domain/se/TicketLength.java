/*
 * Two ticket lengths, single and double, with no further data.
 */
package com.raltarel.qp.core.domain.se;

public enum TicketLength {

    SINGLE, DOUBLE
}
