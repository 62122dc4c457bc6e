package com.raltarel.qp.validation;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.domain.QueueDTO;

/**
 * Util class for creation of queues.
 * 
 */
public class ValidationQueueUtil {
    /**
     * Per-instance counter: the first getQueue call gets 'A', the next 'B', and so on. A new
     * instance starts again at 'A'. The char keeps counting past 'Z', so a 27th queue gets '['.
     */
    private char currentQueueLetter = 'A';
    
    /**
     * Create a queue.
     * @param name is the name of the queue.
     * @param start the start number of the queue. Can be <code>null</code>.
     * @param end the end number of the queue. Can be <code>null</code>.
     * @return a queue.
     */
    public QueueDTO getQueue(String name, Integer start, Integer end) {
        // Post-increment: this queue takes the current letter and the next call gets the following
        // one.
        String queueLetter = "" + currentQueueLetter++;
        return getQueue(name, start, end, QueueType.QUEUE, queueLetter, 5);
    }
    
    private QueueDTO getQueue(String name, Integer start, Integer end, QueueType type, String queueLetter, Integer serviceLevel) {
        QueueDTO queue = new QueueDTO();
        queue.setName(name);
        queue.setStart(start);
        queue.setEnd(end);
        queue.setQueueLetters(queueLetter);
        queue.setServiceLevel(serviceLevel);
        queue.setType(type);
        return queue;
    }
    
    /** 
     * Returns the 'user pool' queue i.e. type USER_POOL. 
     */
    public QueueDTO getUserPoolQueue() {
        // Pool queues take no letter, so they never advance the counter. Start, end and service
        // level are left null.
        return getQueue("User Pool", null, null, QueueType.USER_POOL, null, null);

    }
    /** 
     * Returns the 'service point pool' queue i.e. type SERVICE_POINT_POOL. 
     */
    public QueueDTO getServicePoolQueue() {
        return getQueue("ServicePoint Pool", null, null, QueueType.SERVICE_POINT_POOL, null, null);

    }
}
