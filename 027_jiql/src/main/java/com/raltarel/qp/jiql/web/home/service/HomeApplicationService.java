/*
 * Service contract returning the application entries shown on the home page.
 */
package com.raltarel.qp.jiql.web.home.service;

import com.raltarel.qp.jiql.web.home.HomeApplication;

import java.util.List;

public interface HomeApplicationService {
    
    List<HomeApplication> getHomeApplications();
}
