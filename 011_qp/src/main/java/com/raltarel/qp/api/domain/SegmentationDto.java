/*
 * Groups a segmentation's id and name with one target queue and the conditions that go with it.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SegmentationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Null until setQueue is called, unlike the conditions list, which starts empty.
     */
    private QueueDTO queue;
    /**
     * Empty by default; setConditions replaces the reference and accepts null.
     */
    private List<RuleConditionDto> conditions = new ArrayList<>();

    public SegmentationDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QueueDTO getQueue() {
        return queue;
    }

    public void setQueue(QueueDTO queue) {
        this.queue = queue;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<RuleConditionDto> getConditions() {
        return conditions;
    }

    public void setConditions(List<RuleConditionDto> conditions) {
        this.conditions = conditions;
    }
}
