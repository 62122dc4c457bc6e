/*
 * Supplies the home page's application list by asking the DAO for the current agent's
 * applications, treating the agent as central when its configured id is "central". A second flag,
 * computed lazily and then cached, reads a system parameter to decide whether central applications
 * are hidden on non-central agents. Both collaborators are injected through setters.
 */
package com.raltarel.qp.jiql.web.home.service;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCacheBean;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.web.home.HomeApplication;
import com.raltarel.qp.jiql.web.home.domain.HomeApplicationDao;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HomeApplicationServiceBean implements HomeApplicationService {

    private Logger log = LoggerFactory.getLogger(HomeApplicationService.class);
    private HomeApplicationDao homeApplicationDao;

    /**
     * Stays null until hideCentralApplications first runs, after which it caches the computed
     * answer.
     */
    private Boolean hideCentralApplications = null;
    private SystemParameterCacheBean systemParameterCache; 
    
    public HomeApplicationServiceBean() {
        
        if ( log.isDebugEnabled() ) {
            log.debug( "Creating {}", getClass().toString() );
        }
    }
    
    /**
     * Returns null rather than an empty list when the DAO throws QException, so callers must
     * handle null.
     */
    @Override
	public List<HomeApplication> getHomeApplications() {
        List<HomeApplication> applications = null;
        try {
            // Calling equals on the literal keeps a null agent id from throwing and counts that
            // agent as non-central.
            Boolean isCentral = "central".equals( PropertiesUtil.getAgentId() );
            applications = homeApplicationDao.getGUIApplications( isCentral );
        } catch ( QException e ) {
            log.error( e.getMessage() );
        }
        return applications;
	}
	
    private boolean hideCentralApplications() {
        if ( hideCentralApplications == null ) {
            Boolean isCentral = "central".equals( PropertiesUtil.getAgentId() );
            if ( !isCentral ) {
                // Defaults to hiding when the parameter is absent; any value other than "true",
                // ignoring case, parses to false.
                String hideApplicationsStr = systemParameterCache.getSystemParameterValue( "agent.runtime.applications.hideCentralApplications", "true" );
                hideCentralApplications = Boolean.parseBoolean( hideApplicationsStr );
            } else {
                hideCentralApplications = false;
            }
        }
        return hideCentralApplications;
    }


    public void setHomeApplicationDao( HomeApplicationDao homeApplicationDao ) {
        this.homeApplicationDao = homeApplicationDao;
    }

	@Autowired
	public void setSystemParameterCache( SystemParameterCacheBean systemParameterCache ) {
		this.systemParameterCache = systemParameterCache;
	}
}
