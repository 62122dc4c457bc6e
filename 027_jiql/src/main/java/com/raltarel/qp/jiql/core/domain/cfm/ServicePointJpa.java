/*
 * Maps one service point of a branch to the cfm_service_point table. Its id is computed from the
 * branch id and the logic id, not generated by the database. It holds a state that starts as
 * CLOSED, a transaction counter that starts at 0, and free-form parameters. Those parameters live
 * in a ParameterContainer and are stored as one CLOB string through getParameters and
 * setParameters. The remaining parameter methods are marked @Transient so that JPA does not map
 * them as extra columns.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.ServicePointState;
import com.raltarel.qp.core.util.ParameterContainer;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

/**
 * Specifies Jpa properties for a service point
 */
@Entity
@Table(name = "cfm_service_point")
@Cacheable
public class ServicePointJpa
{
    private Long id;
    private Integer origId;
    private Integer logicId;
    private String name;
    private BranchJpa branch;
    /**
     * A new service point, or one built by the default constructor, starts CLOSED until setState
     * changes it.
     */
    private ServicePointState state = ServicePointState.CLOSED;
    private String deviceTypes;
    private Long transactionId;
    /**
     * Initialised to 0 so that the increment and decrement methods have a number to unbox.
     */
    private Integer numberOfTransactions = 0;
    private String profileUnitName;
    /**
     * Holds the parameter values in memory; the persisted column is its string form, produced and
     * parsed by getParameters and setParameters.
     */
    protected ParameterContainer parameters = new ParameterContainer();

    public ServicePointJpa()
    {

    }

    /**
     * @param branch
     * @param origId
     * @param logicId
     * @param name
     * @param profileUnitName
     */
    public ServicePointJpa(BranchJpa branch, Integer origId, Integer logicId, String name, String profileUnitName)
    {
        // The branch must be non-null. The id combines the branch id, the logic id and the
        // SERVICE_POINT unit type, so the same logic id in two branches gives two different ids.
        this.id = CommonUtil.createUnitId(branch.getId(), logicId, UnitType.SERVICE_POINT);
        this.origId = origId;
        this.branch = branch;
        this.name = name;
        this.logicId = logicId;
        this.profileUnitName = profileUnitName;
    }

    @Id
    public Long getId()
    {
        return this.id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    @Column(name = "orig_id")
    public Integer getOrigId()
    {
        return origId;
    }

    public void setOrigId(Integer origId)
    {
        this.origId = origId;
    }

    @Column(name = "logic_id")
    public Integer getLogicId()
    {
        return logicId;
    }

    public void setLogicId(Integer logicId)
    {
        this.logicId = logicId;
    }

    @Column(name = "name")
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Each service point belongs to exactly one branch, which is stored in branch_id and may not
     * be null.
     */
    @Index(name = "service_point_branch_idx")
    @ManyToOne
    @JoinColumn(name = "branch_id", nullable = false)
    public BranchJpa getBranch()
    {
        return branch;
    }

    public void setBranch(BranchJpa branch)
    {
        this.branch = branch;
    }

    /**
     * The state is stored as the enum constant's name, so renaming a ServicePointState constant
     * breaks rows that are already stored.
     */
    @Enumerated(value = EnumType.STRING)
    @Column(name = "state")
    public ServicePointState getState()
    {
        return state;
    }

    public void setState(ServicePointState state)
    {
        this.state = state;
    }

    /**
     * A single string that ServicePointJpaDao searches with LIKE '%type%', so a type matches
     * anywhere inside it.
     */
    @Column(name = "device_types")
    @org.hibernate.annotations.Index(name = "sp_device_types_idx")
    public String getDeviceTypes()
    {
        return deviceTypes;
    }

    public void setDeviceTypes(String deviceTypes)
    {
        this.deviceTypes = deviceTypes;
    }

    @Column(name = "transaction_id")
    public Long getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId(Long statTransactionId)
    {
        this.transactionId = statTransactionId;
    }

    @Column(name = "number_of_transactions")
    public Integer getNumberOfTransactions()
    {
        return numberOfTransactions;
    }

    public void setNumberOfTransactions(Integer numberOfTransactions)
    {
        this.numberOfTransactions = numberOfTransactions;
    }

    @Column(name = "profile_unit_name")
    public String getProfileUnitName() {
        return profileUnitName;
    }

    public void setProfileUnitName(String profileUnitName) {
        this.profileUnitName = profileUnitName;
    }

    /* Parameters, delegated to the ParameterContainer. */

    /**
     * @return the parameters as a string
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "parameters")
    public String getParameters()
    {
        // JPA persists the parameters through this getter, so each save stores whatever the
        // container holds as a string at that moment.
        return parameters.getParametersString();
    }

    /**
     * @param parametersString
     */
    public void setParameters(String parametersString)
    {
        // JPA calls this while loading the entity, so the stored string is parsed back into the
        // container.
        parameters.setParametersString(parametersString);
    }

    /**
     * These overloads let callers store strings, numbers or booleans without building the map
     * themselves.
     */
    public void setParameter(String name, String value)
    {
        parameters.setParameter(name, value);
    }

    public void setParameter(String name, Number value)
    {
        parameters.setParameter(name, value);
    }

    public void setParameter(String name, Boolean value)
    {
        parameters.setParameter(name, value);
    }

    public void setParametersMap(Map<String, Serializable> newParametersMap)
    {
        parameters.setParameters(newParametersMap);
    }

    @Transient
    public Set<String> getParameterNames()
    {
        return parameters.getParameterNames();
    }

    @Transient
    public Serializable getParameter(String parameterName)
    {
        return parameters.getParameter(parameterName);
    }

    @Transient
    public Map<String, Serializable> copyParameters()
    {
        return parameters.copyParameters();
    }

    public void incrementNumberOfTransactions()
    {
        // If setNumberOfTransactions was given null, unboxing here throws NullPointerException.
        this.numberOfTransactions = this.numberOfTransactions + 1;
    }

    public void decrementNumberOfTransactions()
    {
        // There is no lower bound, so calling this at 0 leaves -1.
        this.numberOfTransactions = this.numberOfTransactions - 1;
    }
}
