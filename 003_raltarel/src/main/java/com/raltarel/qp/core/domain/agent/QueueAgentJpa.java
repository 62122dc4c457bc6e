/*
 * Entity for the queue_agents table, holding an agent's name, state, jiql and daemon versions,
 * connect and disconnect timestamps as strings, and its prepared and current profiles. Fields
 * carry the mapping, so JPA uses field access, and the getters and setters only read and write
 * those fields. AgentManagerBean's connection updates read and change these fields through its DAO
 * and helper.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.cfm.BranchJpa;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "queue_agents")
@DynamicUpdate
public class QueueAgentJpa implements Serializable {

    private static final long serialVersionUID = -3494434431715461410L;

    /**
     * The string id is assigned by the caller, since no generator is declared; the same value keys
     * activity rows and forms the channel ids in AgentManagerBean.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "name")
    private String name;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks the match with rows
     * already saved.
     */
    @Column(name = "agent_state")
    @Enumerated(EnumType.STRING)
    private AgentState agentState;

    @Column(name = "jiql_version")
    private String jiqlVersion;

    /**
     * The connect and disconnect times of each side are kept as strings, not date types, in their
     * own columns.
     */
    @Column(name = "jiql_connect")
    private String jiqlConnect;

    @Column(name = "jiql_disconnect")
    private String jiqlDisconnect;

    @Column(name = "daemon_version")
    private String daemonVersion;
    
    @Column(name = "daemon_connect")
    private String daemonConnect;

    @Column(name = "daemon_disconnect")
    private String daemonDisconnect;

    /**
     * Also stored by name; it records the prepared profile's state separately from the profile
     * reference below.
     */
    @Column(name = "prepared_profile_state")
    @Enumerated(EnumType.STRING)
    private AgentProfileState preparedProfileState;

    /**
     * Optional, so an agent can exist with no prepared profile and prepared_profile_id null.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "prepared_profile_id")
    private QueueAgentProfileJpa preparedProfile;

    /**
     * Optional as well; current and prepared profiles are separate foreign keys and may point at
     * different rows.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "current_profile_id")
    private QueueAgentProfileJpa currentProfile;

    /**
     * The inverse side of the relation: BranchJpa's queueAgent field owns the foreign key, so
     * changing this list alone writes nothing to the database.
     */
    @OneToMany(mappedBy = "queueAgent")
    private List<BranchJpa> branches;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public AgentState getAgentState() {
        return agentState;
    }

    public void setAgentState(AgentState agentState) {
        this.agentState = agentState;
    }

    public List<BranchJpa> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchJpa> branches) {
        this.branches = branches;
    }

    public String getJiqlVersion() {
        return jiqlVersion;
    }

    public void setJiqlVersion(String jiqlVersion) {
        this.jiqlVersion = jiqlVersion;
    }

    public String getJiqlConnect() {
        return jiqlConnect;
    }

    public void setJiqlConnect(String jiqlConnect) {
        this.jiqlConnect = jiqlConnect;
    }

    public String getJiqlDisconnect() {
        return jiqlDisconnect;
    }

    public void setJiqlDisconnect(String jiqlDisconnect) {
        this.jiqlDisconnect = jiqlDisconnect;
    }

    public String getDaemonConnect() {
        return daemonConnect;
    }

    public void setDaemonConnect(String daemonConnect) {
        this.daemonConnect = daemonConnect;
    }

    public String getDaemonDisconnect() {
        return daemonDisconnect;
    }

    public void setDaemonDisconnect(String daemonDisconnect) {
        this.daemonDisconnect = daemonDisconnect;
    }

    public QueueAgentProfileJpa getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(QueueAgentProfileJpa currentProfile) {
        this.currentProfile = currentProfile;
    }

    public QueueAgentProfileJpa getPreparedProfile() {
        return preparedProfile;
    }

    public void setPreparedProfile(QueueAgentProfileJpa preparedProfile) {
        this.preparedProfile = preparedProfile;
    }

    public void setPreparedProfileState(AgentProfileState preparedProfileState) {
        this.preparedProfileState = preparedProfileState;
    }

    public AgentProfileState getPreparedProfileState() {
        return preparedProfileState;
    }

    public String getDaemonVersion() {
        return daemonVersion;
    }

    public void setDaemonVersion(String daemonVersion) {
        this.daemonVersion = daemonVersion;
    }

}
