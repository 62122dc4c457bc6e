/*
 * JPA entity mapped to the global_variable table, with annotations on the getters so properties
 * are accessed through them. The name is the primary key.
 */
package com.raltarel.qp.core.domain.connectors;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "global_variable")
public class GlobalVariableJpa implements GlobalVariable {

    private String name;
    private String value;

    @Override
    @Id
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value is stored as a large object and read back as a whole String through Hibernate's
     * materialized CLOB type.
     */
    @Override
	@Lob
	@Type(type="org.hibernate.type.MaterializedClobType")
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
