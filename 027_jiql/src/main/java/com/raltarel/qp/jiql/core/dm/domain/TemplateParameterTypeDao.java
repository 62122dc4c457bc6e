package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.xml.template.ParameterType;

import java.util.Set;

/**
 * Dao interface for managing template parameter types.
 *
 */
public interface TemplateParameterTypeDao extends Dao<TemplateParameterTypeJpa> {

    /**
     * Find all TemplateParameters for given template, and optionally device name, that is of given type.
     *
     */
    Set<TemplateParameterTypeJpa> findTemplateParameters(String unitTemplate, String deviceName, ParameterType type);

    /**
     * Remove template parameter types for templates that are not
     * referenced by units.
     */
    void cleanUp();
}
