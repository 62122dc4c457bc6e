/*
 * Maps the branch table onto SimpleBranch, exposing its id, name, description, time zone and
 * branch prefix fields through annotated getters. It adds enabled flags, opening hours, parameter
 * values, branch units and history fields, plus references to a branch profile, equipment profile
 * and queue agent. The reference setters also copy each referenced id into the superclass, so the
 * entity and its SimpleBranch view carry the same ids. Mapping annotations sit on the getters, so
 * the persistence provider reads and writes state through these accessors.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "branch")
public class BranchJpa extends SimpleBranch implements Serializable, Branch {

    private static final long serialVersionUID = 1L;

    /**
     * These boxed Booleans can still be null after loading a row with empty columns, even though
     * both constructors set them.
     */
    private Boolean enabled;

    private Boolean mobileEnabled;

    private Time openingHour;

    private Time closingHour;

    private Set<BranchParameterValueJpa> parameters;

    // References
    private BranchProfileJpa branchProfile;

    private EquipmentProfileJpa equipmentProfile;

    private QueueAgentJpa queueAgent;

    private List<BranchUnitJpa> branchUnits;

    private Boolean profileChanged;


    private Calendar savedDate;

    private String saveUserName;

    /**
     * Fresh collections let callers add parameters and units at once without a null check.
     * savedDate is the construction time, not the time of any save.
     */
    public BranchJpa() {
        enabled = true;
        mobileEnabled = false;
        parameters = new HashSet<>();
        branchUnits = new ArrayList<>();
        savedDate = Calendar.getInstance();
        saveUserName = "anonymous";
        profileChanged = false;
    }

    /**
     * After super(branch) the same defaults as the no-argument constructor apply, so none of the
     * fields declared in this class are taken from the argument.
     */
    public BranchJpa(SimpleBranch branch) {
    	super(branch);
        enabled = true;
        mobileEnabled = false;
        parameters = new HashSet<>();
        branchUnits = new ArrayList<>();
        savedDate = Calendar.getInstance();
        saveUserName = "anonymous";
        profileChanged = false;
    }

	/**
	 * Unlike branch groups, branch ids are drawn one at a time from the branches row of id_gen, so
	 * every insert needs its own access to that row.
	 */
	@Override
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "branches", allocationSize = 1)
    public Integer getId() {
        return id;
    }


	/**
	 * Name and branch prefix are both unique, non-null columns, so saving a duplicate or a missing
	 * value of either fails at the database.
	 */
	@Override
    @Column(name = "name", nullable = false, unique = true)
    public String getName() {
        return name;
    }

	@Override
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    @Override
    @Column(name="timezone")
    public TimeZone getTimeZone() {
		return timeZone;
	}

	@Override
    @Column(name = "branch_prefix", nullable = false, unique = true)
    public String getBranchPrefix() {
        return branchPrefix;
    }

    @Column(name = "enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Column(name = "open_hour")
    public Time getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(Time openingHour) {
        this.openingHour = openingHour;
    }

    @Column(name = "close_hour")
    public Time getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(Time closingHour) {
        this.closingHour = closingHour;
    }

    @Column(name = "mobile_enabled")
    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    /**
     * Parameter values own the foreign key through their branch field, and all operations, removal
     * included, cascade to them.
     */
    @OneToMany(targetEntity = BranchParameterValueJpa.class, mappedBy = "branch", cascade = CascadeType.ALL)
    public Set<BranchParameterValueJpa> getBranchParameters() {
        return parameters;
    }

    public void setBranchParameters(Set<BranchParameterValueJpa> parameters) {
        this.parameters = parameters;
    }

    // REFERENCES
    @ManyToOne
    @JoinColumn(name = "branch_profile_id", nullable = false)
    public BranchProfileJpa getBranchProfile() {
        return branchProfile;
    }

    /**
     * The id is copied before the field is set, so a null profile throws NullPointerException and
     * leaves both unchanged. The equipment profile and queue agent setters behave the same way.
     */
    public void setBranchProfile(BranchProfileJpa branchProfile) {
        super.setBranchProfileId(branchProfile.getId());
        this.branchProfile = branchProfile;
    }

    @ManyToOne
    @JoinColumn(name = "equipment_profile_id", nullable = false)
    public EquipmentProfileJpa getEquipmentProfile() {
        return equipmentProfile;
    }

    public void setEquipmentProfile(EquipmentProfileJpa ep) {
        super.setEquipmentProfileId(ep.getId());
        this.equipmentProfile = ep;
    }

    @ManyToOne
    @JoinColumn(name = "queue_agent_id", nullable = false)
    public QueueAgentJpa getQueueAgent() {
        return queueAgent;
    }

    public void setQueueAgent(QueueAgentJpa qa) {
        super.setAgentId(qa.getId());
        this.queueAgent = qa;
    }

    /**
     * Units are linked through the branch_branch_unit join table, and a unit dropped from this
     * list is deleted as an orphan.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinTable(
            name = "branch_branch_unit",
            joinColumns = { @JoinColumn(name = "branch_id") },
            inverseJoinColumns = { @JoinColumn(name = "branch_unit_id") })
    public List<BranchUnitJpa> getUnits() {
        return branchUnits;
    }

    public void setUnits(List<BranchUnitJpa> branchUnits) {
        this.branchUnits = branchUnits;
    }

    // history properties

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "saved_date")
    public Calendar getSavedDate() {
        return savedDate;
    }

    public void setSavedDate(Calendar savedDate) {
        this.savedDate = savedDate;
    }

    @Column(name = "saved_username")
    public String getSaveUser() {
        return saveUserName;
    }

    public void setSaveUser(String savedBy) {
        this.saveUserName = savedBy;
    }

    /**
     * Stored in branch_profile_changed; every newly constructed branch starts with false.
     */
    @Column(name = "branch_profile_changed")
    public Boolean getProfileChanged() {
        return profileChanged;
    }

    public void setProfileChanged(Boolean profileChanged) {
        this.profileChanged = profileChanged;
    }

}
