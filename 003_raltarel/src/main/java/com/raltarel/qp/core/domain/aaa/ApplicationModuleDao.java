/*
 * Declares data access for application modules, filtered by distribution type and, optionally, by
 * the id of the owning application.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.Dao;

import java.util.Set;

public interface ApplicationModuleDao extends Dao<ApplicationModuleJpa> {
    Set<ApplicationModule> findAll(ApplicationModule.ApplicationTypeSelection selection);

    Set<ApplicationModule> findApplicationModules(String applicationId, ApplicationModule.ApplicationTypeSelection selection);
}
