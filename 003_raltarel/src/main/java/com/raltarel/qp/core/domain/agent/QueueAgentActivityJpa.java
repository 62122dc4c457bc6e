/*
 * JPA entity for one row of queue_agent_activity: an activity text and its timestamp, both
 * strings, tied to the queue agent that reported them. Its ids come from the id_gen row
 * "queue_agent_activities" in blocks of 50. One update of that row therefore serves fifty inserts,
 * and ids can skip values after a restart.
 */
package com.raltarel.qp.core.domain.agent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "queue_agent_activity")
public class QueueAgentActivityJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "queue_agent_activities", allocationSize = 50)
    private Integer id;

    /**
     * nullable=false makes queue_agent_id reject null, so setAgent must be called before the
     * activity is saved.
     */
    @ManyToOne
    @JoinColumn(name = "queue_agent_id", nullable = false)
    private QueueAgentJpa agent;

    @Column(name = "activity")
    private String activity;

    /**
     * Kept as text, so sorting by this column orders by characters, not by time, unless the stored
     * format happens to sort chronologically.
     */
    @Column(name = "time_stamp")
    private String timestamp;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QueueAgentJpa getAgent() {
        return agent;
    }

    public void setAgent(QueueAgentJpa agent) {
        this.agent = agent;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
