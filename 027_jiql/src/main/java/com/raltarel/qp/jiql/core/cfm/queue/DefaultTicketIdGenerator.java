/*
 * Produces sequential ticket ids by formatting the queue's current number and then advancing it,
 * wrapping from last back to first. Subclasses that pick the number differently reuse
 * formatTicketId.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;

public class DefaultTicketIdGenerator implements TicketIdGenerator {

    @Override
    public synchronized String getTicketId(QueueJpa queue, QueueTemplate queueTemplate, boolean padding) throws QException {

        int first = queueTemplate.getFirstNumber();
        int last = queueTemplate.getLastNumber();
        int number = queue.getCurrentNumber();
        String prefix = queueTemplate.getTicketPrefix();
        String id = formatTicketId(prefix, padding, last, number);

        if (++number > last) {
            number = first;
        }
        queue.setCurrentNumber(number);
        return id;
    }

    /**
     * The padding width is the digit count of last; e.g. prefix "A", last 999 and number 7 give
     * "A007" padded and "A 7" unpadded, while an empty prefix gives "007" or "7".
     */
    public String formatTicketId(String prefix, boolean padding, int last, int number) {
        String format = null;
        String id = null;

        if (prefix == null || prefix.equals("")) {
            format = "%d";
            if (padding) {
                int pads = Integer.toString(last).length();
                format = "%0" + pads + "d";
            }
            id = String.format(format, number);
        } else {
            format = "%s %d";
            if (padding) {
                int pads = Integer.toString(last).length();
                format = "%s%0" + pads + "d";
            }
            id = String.format(format, prefix, number);
        }
        return id;
    }
}
