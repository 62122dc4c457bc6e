/*
 * Orders ticket elements by zIndex in ascending order, comparing boxed values so that extremes
 * such as Integer.MIN_VALUE cannot overflow as a subtraction would.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

import java.util.Comparator;

public class TicketElementComparator implements Comparator<TicketElement> {

    @Override
    public int compare(TicketElement t1, TicketElement t2) {
        return new Integer(t1.getZIndex()).compareTo(Integer.valueOf(t2.getZIndex()));
    }

}
