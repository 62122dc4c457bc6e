/*
 * Queries and prunes stored template parameter types. findTemplateParameters builds a LIKE pattern
 * from the template and optional device name that follows the entity's id layout, then filters by
 * parameter type. cleanUp bulk-deletes every row whose template name is not used by any unit.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.xml.template.ParameterType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Dao implementation for managing template parameter types.
 *
 */
public class TemplateParameterTypeJpaDao extends JpaDao<TemplateParameterTypeJpa> implements TemplateParameterTypeDao {

    /**
     * JPQL string used to get template parameters matching an id pattern and type.
     */
    private static final String JPQL_FIND_TEMPLATE_PARAMETERS
            = "SELECT tp FROM TemplateParameterTypeJpa tp WHERE tp.id like :e AND tp.parameterType = :t";

    private static final String JPQL_DELETE_UNUSED_TEMPLATE_PARAMETERS
            = "DELETE TemplateParameterTypeJpa tp WHERE tp.templateName NOT IN (SELECT DISTINCT u.templateName FROM UnitJpa u)";


    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Set<TemplateParameterTypeJpa> findTemplateParameters(String unitTemplate, String device, ParameterType parameterType) {
        // Example: template t1 with device d gives the pattern t1.d:%, and without a device t1:%,
        // so unit-level lookups skip device parameters.
        String expression = unitTemplate + (device != null ? "." + device + ":%" : ":%");
        List<TemplateParameterTypeJpa> types = entityManager.createQuery(JPQL_FIND_TEMPLATE_PARAMETERS)
                .setParameter("e", expression).setParameter("t", parameterType)
                .getResultList();
        // With no match the result is the shared immutable empty set, so callers must not add to
        // it.
        if (types.isEmpty()) {
            return Collections.<TemplateParameterTypeJpa>emptySet();
        } else {
            return new HashSet<TemplateParameterTypeJpa>(types);
        }
    }

    @Override
    public void cleanUp() {
        getEntityManager().createQuery(JPQL_DELETE_UNUSED_TEMPLATE_PARAMETERS).executeUpdate();
    }

}
