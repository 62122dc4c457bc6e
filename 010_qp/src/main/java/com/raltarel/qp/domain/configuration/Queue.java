package com.raltarel.qp.domain.configuration;

import com.raltarel.qp.api.cfm.QueueType;

/**
 * Representation of Queue.
 */
public class Queue {

    /**
     * Queue identity.
     */
    private Integer id;
    /**
     * The name of the Queue.
     */
    private String name;
    /**
     * The letters prefixing the queue number range.
     */
    private String queueLetters;
    /**
     * The start number of the queue number range.
     */
    private Integer start;
    /**
     * The end number of the queue number range.
     */
    private Integer end;
    /**
     * The service level.
     */
    private Integer serviceLevel;
    /**
     * The queue type.
     */
    private QueueType type;

    /**
     * Empty constructor
     */
    public Queue() {
    }

    /**
     * Constructor for creation new Queue.
     *
     * @param name         the name
     * @param queueLetters the queue letters
     * @param start        the start
     * @param end          the end
     * @param serviceLevel the service level
     * @param type         the type
     */
    public Queue(String name, String queueLetters, Integer start, Integer end, Integer serviceLevel, QueueType type) {
        // The id is left null here. Use the other constructor or setId when the identity is known.
        this.id = null;
        this.name = name;
        this.queueLetters = queueLetters;
        // Start and end are not checked: either may be null and start may exceed end.
        this.start = start;
        this.end = end;
        this.serviceLevel = serviceLevel;
        this.type = type;
    }

    /**
     * Constructor with id.
     *
     * @param id           the id
     * @param name         the name
     * @param queueLetters the queue letters
     * @param start        the start
     * @param end          the end
     * @param serviceLevel the service level
     * @param type         the type
     */
    public Queue(Integer id, String name, String queueLetters, Integer start, Integer end, Integer serviceLevel, QueueType type) {
        // Values are stored as given, with no check on the number range, letters or type.
        this.id = id;
        this.name = name;
        this.queueLetters = queueLetters;
        this.start = start;
        this.end = end;
        this.serviceLevel = serviceLevel;
        this.type = type;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets queue letters.
     *
     * @return the queue letters
     */
    public String getQueueLetters() {
        return queueLetters;
    }

    /**
     * Sets queue letters.
     *
     * @param queueLetters the queue letters
     */
    public void setQueueLetters(String queueLetters) {
        // Letters are stored as given, and nothing trims or validates them.
        this.queueLetters = queueLetters;
    }

    /**
     * Gets start.
     *
     * @return the start
     */
    public Integer getStart() {
        return start;
    }

    /**
     * Sets start.
     *
     * @param start the start
     */
    public void setStart(Integer start) {
        // Nothing compares this with end, so callers changing both must keep the range ordered
        // themselves.
        this.start = start;
    }

    /**
     * Gets end.
     *
     * @return the end
     */
    public Integer getEnd() {
        return end;
    }

    /**
     * Sets end.
     *
     * @param end the end
     */
    public void setEnd(Integer end) {
        this.end = end;
    }

    /**
     * Gets service level.
     *
     * @return the service level
     */
    public Integer getServiceLevel() {
        return serviceLevel;
    }

    /**
     * Sets service level.
     *
     * @param serviceLevel the service level
     */
    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public QueueType getType() {
        return type;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(QueueType type) {
        // A null type is accepted.
        this.type = type;
    }

}
