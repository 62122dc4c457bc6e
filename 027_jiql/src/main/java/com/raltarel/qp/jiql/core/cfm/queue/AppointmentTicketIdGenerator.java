/*
 * Issues appointment ticket numbers from a shuffled permutation of a template's number range
 * instead of counting upward. The permutation is built once per template, persisted as a
 * comma-separated string through the DAO, and cached in allTicketNumberLists keyed by template id;
 * a later load parses the stored string back. The queue's current number acts as a cursor into
 * that list, and the chosen value is formatted with the inherited formatTicketId.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.AppointmentTicketNumberDao;
import com.raltarel.qp.jiql.core.domain.cfm.AppointmentTicketNumberJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentTicketIdGenerator extends DefaultTicketIdGenerator {

    /**
     * Maps a template id to its shuffled number list; generateList fills it lazily and
     * nextTicketInteger reads it, so an entry must exist before a ticket is drawn.
     */
    public Map<Integer, List<Integer>> allTicketNumberLists = new HashMap<>();
    private AppointmentTicketNumberDao appointmentTicketNumberDao;

    public void setAppointmentTicketNumberDao(AppointmentTicketNumberDao appointmentTicketNumberDao) {
        this.appointmentTicketNumberDao = appointmentTicketNumberDao;
    }

    @Override
    public synchronized String getTicketId(QueueJpa queue, QueueTemplate queueTemplate, boolean padding) throws QException {

        int first = queueTemplate.getFirstNumber();
        int last = queueTemplate.getLastNumber();
        String prefix = queueTemplate.getTicketPrefix();

        if (allTicketNumberLists.get(queueTemplate.getId()) == null) {
            generateList(first, last, queue);
        }

        int index = queue.getCurrentNumber();
        int number = nextTicketInteger(queueTemplate.getId(), index);

        if (++index > last) {
            index = first;
        }
        queue.setCurrentNumber(index);

        String ticketId = super.formatTicketId(prefix, padding, last, number);

        return ticketId;
    }

    /**
     * On first use for a template, the shuffled list is saved and the queue's cursor is set to 0;
     * when a stored list exists, it is reused and the cursor is left as it is.
     */
    protected void generateList(int first, int last, QueueJpa queue) throws QException {
        AppointmentTicketNumberJpa appointmentTicketNumber = appointmentTicketNumberDao.findById(queue.getQueueTemplate().getId());
        if (appointmentTicketNumber == null) {
            List<Integer> ticketNumberList = createShuffledList(first, last);

            appointmentTicketNumber = new AppointmentTicketNumberJpa();

            String numbers = getTicketNumbersAsString(ticketNumberList);
            appointmentTicketNumber.setTicketNumbers(numbers);
            appointmentTicketNumber.setQueueTemplateId(queue.getQueueTemplate().getId());

            appointmentTicketNumberDao.update(appointmentTicketNumber);

            queue.setCurrentNumber(0);
            allTicketNumberLists.put(queue.getQueueTemplate().getId(), ticketNumberList);

        } else {
            setTicketNumbersFromString(queue.getQueueTemplate().getId(), appointmentTicketNumber.getTicketNumbers());
        }
    }

    /**
     * Joins the numbers with commas and drops the trailing one, e.g. [3, 1, 2] becomes "3,1,2".
     */
    protected String getTicketNumbersAsString(List<Integer> ticketNumberList) {
        StringBuffer sb = new StringBuffer();
        for (Integer ticketNumber : ticketNumberList) {
            sb.append(ticketNumber);
            sb.append(",");
        }
        String numbers = sb.toString();
        numbers = numbers.substring(0, numbers.length() - 1);

        return numbers;
    }

    /**
     * A null or empty string caches an empty list for the template.
     */
    protected void setTicketNumbersFromString(Integer queueTemplateId, String ticketNumberString) {
        List<Integer> ticketNumberList = new ArrayList<>();
        if (ticketNumberString != null && ticketNumberString.length() > 0) {
            String[] numberArr = ticketNumberString.split(",");
            for (int i = 0; i < numberArr.length; i++) {
                ticketNumberList.add(new Integer(numberArr[i]));
            }
        }
        allTicketNumberLists.put(queueTemplateId, ticketNumberList);
    }

    /**
     * Both ends are inclusive, so 1..5 yields a random ordering of five numbers.
     */
    protected List<Integer> createShuffledList(int start, int end) {
        List<Integer> ticketNumberList = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            ticketNumberList.add(i);
        }
        Collections.shuffle(ticketNumberList);

        return ticketNumberList;
    }

    /**
     * The modulo keeps any cursor value inside the list; e.g. index 7 on a five-element list reads
     * position 2.
     */
    protected Integer nextTicketInteger(Integer queueTemplateId, int index) {
        List<Integer> numberList = allTicketNumberLists.get(queueTemplateId);
        int pos = index % numberList.size();

        return numberList.get(pos);
    }
}
