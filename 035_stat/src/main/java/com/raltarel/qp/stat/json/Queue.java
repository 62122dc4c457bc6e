/*
 * Queue description for JSON: id, owning branch as a SmallBranch, name, description, queue type
 * and a waiting-time level. Jackson builds it through the no-argument constructor and the setters.
 * Every field starts null, so keys absent from the input stay null.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Queue
{

    private Long id = null;
    @JsonProperty("branch")
    private SmallBranch branch = null;
    private String name = null;
    private String description = null;
    private QueueTypeEnum type = null;
    @JsonProperty("waiting_time_level")
    private Long wtLevel = null;

    public Queue()
    {
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getId()
    {
        return this.id;
    }

    @JsonProperty("branch")
    public void setBranch(SmallBranch branch)
    {
        this.branch = branch;
    }

    @JsonProperty("branch")
    public SmallBranch getBranch()
    {
        return this.branch;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setType(QueueTypeEnum type)
    {
        this.type = type;
    }

    public QueueTypeEnum getType()
    {
        return this.type;
    }

    /**
     * Returns a Long wrapper, so an absent level reads as null, not 0.
     */
    @JsonProperty("waiting_time_level")
    public Long getWtLevel()
    {
        return this.wtLevel;
    }

    @JsonProperty("waiting_time_level")
    public void setWtLevel(Long queueWtLevel)
    {
        this.wtLevel = queueWtLevel;
    }

}
