/*
 * Persistent agent profile mapped to the agent_profiles table, with the JPA annotations on the
 * getters so the provider uses property access. Ids come from the id_gen table, and the two agent
 * sets are the inverse views of each agent's prepared and current profile columns.
 */
package com.raltarel.qp.core.domain.agent;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "agent_profiles")
public class QueueAgentProfileJpa {
    private Integer id;
    private String name;
    private String folderName;
    /**
     * Defaults to false, so a new profile is stored as not valid unless it is set otherwise.
     */
    private boolean valid = false;
    private Set<QueueAgentJpa> preparedAgents;
    private Set<QueueAgentJpa> usingAgents;

    /**
     * Ids are drawn from the id_gen row keyed 'agent_profiles' in blocks of 50, so the sequence
     * can skip values when a reserved block goes unused.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "agent_profiles", allocationSize = 50)
	public Integer getId() {
		return this.id;
	}

    /**
     * Name and folder name are each unique, which lets the lookups that expect a single result
     * rely on one match at most.
     */
    @Column(name = "name", nullable = false, unique = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "folder_name", nullable = false, unique = true)
    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    @Column(name = "valid", nullable = false)
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Agents whose prepared_profile_id points at this profile. The set is loaded lazily, so
     * reading it needs an open persistence context.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "prepared_profile_id")
    public Set<QueueAgentJpa> getPreparedAgents() {
        return preparedAgents;
    }

    /**
     * Agents whose current_profile_id points here; getAgents reads the profile id and name through
     * the same column.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "current_profile_id")
    public Set<QueueAgentJpa> getUsingAgents() {
        return usingAgents;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
    public void setPreparedAgents(Set<QueueAgentJpa> preparedAgents) {
        this.preparedAgents = preparedAgents;
    }
    
    public void setUsingAgents(Set<QueueAgentJpa> usingAgents) {
        this.usingAgents = usingAgents;
    }
}
