/*
 * Declares the data-access contract for stored applications, adding a lookup that returns all of
 * them as a set.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.Set;

public interface ApplicationDao extends Dao<ApplicationJpa> {
    Set<Application> getApplications() throws QException;
}
