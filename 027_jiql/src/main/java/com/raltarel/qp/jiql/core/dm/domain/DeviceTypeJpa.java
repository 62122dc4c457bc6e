/*
 * JPA entity for a device type, mapped by property access on its getters and marked for the
 * second-level cache. All parameters live in one ParameterContainer. JPA reads and writes them as
 * a single text CLOB through getParameters and setParameters. Callers read single values with
 * getParameter and add them with setParameter, and both work on that same container. The id has no
 * generator, so it must be assigned before the entity is persisted.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.util.ParameterContainer;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A device type with its parameters. The id is assigned, by central or by DeviceTypeJpaDao.
 */
@Entity
@Table(name = "dm_device_types")
@Cacheable
public class DeviceTypeJpa implements DeviceType, Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    // Never null. The parameters column is read and written through this container.
    private ParameterContainer parameters = new ParameterContainer();

    public DeviceTypeJpa() {
    }

    public DeviceTypeJpa(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The column value is taken from the container each time JPA reads this property, so the
     * stored text follows the container's current contents.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "parameters")
    public String getParameters() {
        return parameters.getParametersString();
    }

    public void setParameters(String parametersString) {
        parameters.setParametersString(parametersString);
    }

    @Override
    public Object getParameter(String id) {
        return parameters.getParameter(id);
    }

    /**
     * Writes straight into the container's map, so a second value under the same id replaces the
     * first.
     */
    public void setParameter(String id, Serializable value) {
        parameters.getParameters().put(id, value);
    }

    @Override
    @Transient
    public Set<String> getParameterNames() {
        return parameters.getParameterNames();
    }
}
