/*
 * Contract for a dimension entry: an id and a name, each with a getter and setter.
 */
package com.raltarel.qp.stat.db.dim;

public interface Dimension {
    void setId(Long id);

    Long getId();

    void setName(String name);

    String getName();
}
