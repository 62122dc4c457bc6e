/*
 * Contract for loading the home-page application entries a user may see, given whether the agent
 * is central.
 */
package com.raltarel.qp.jiql.web.home.domain;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.web.home.HomeApplication;

import java.util.List;

public interface HomeApplicationDao {

    public List<HomeApplication> getGUIApplications( boolean isCentralAgent ) throws QException;
}
