/*
 * Name and value pair whose name is the persistent identity.
 */
package com.raltarel.qp.core.domain.connectors;

import javax.persistence.Id;

public interface GlobalVariable {

    @Id
    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);
}
