/*
 * Loads the home-page applications that the current Shiro subject may open, reading them from the
 * agent database over JDBC. getGUIApplications delegates to getAgentApplications, which opens one
 * connection from the injected data source, counts the configured branches and passes that
 * connection on to getContextApplications. That method picks the PostgreSQL or the generic query
 * from the connection metadata. It then keeps each row whose module id is one of the subject's
 * roles, or any row if the subject has the admin role, provided isApplicationVisible accepts it.
 * The data source must be set through setAgentDataSource before any lookup, and database failures
 * are logged and yield an empty list rather than an exception.
 */
package com.raltarel.qp.jiql.web.home.domain;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.web.home.HomeApplication;
import com.raltarel.qp.jiql.web.home.service.HomeApplicationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeApplicationJdbcDao implements HomeApplicationDao {
	
	
	private static final Logger log = LoggerFactory.getLogger(HomeApplicationService.class);
	
    private DataSource agentDataSource;
    
    private static final String SQL_COUNT_BRANCHES = "SELECT count(*) FROM cfm_branch";
    
    /**
     * Returns one row per application module joined to its enabled application that has a URL;
     * getContextApplications reads the columns by position, so their order must stay in step with
     * it.
     */
    private static final String SQL_APPLICATION_MODULES_QUERY = 
            "SELECT m.id, a.id, a.url, a.icon_url, a.view_index, a.is_distributed" +
            ", a.branch_app FROM applications a, application_modules m " +
            "WHERE a.enabled > 0 AND a.url IS NOT NULL AND a.id = m.application_id ORDER BY a.view_index";
    
    /**
     * Returns the same columns as the generic query but tests enabled as a boolean, since a
     * numeric comparison against a boolean column fails on PostgreSQL.
     */
    private static final String SQL_APPLICATION_MODULES_QUERY_POSTGRE_SQL = 
    		"SELECT m.id, a.id, a.url, a.icon_url, a.view_index, a.is_distributed" +
    				", a.branch_app FROM applications a, application_modules m " +
    				"WHERE a.enabled = true AND a.url IS NOT NULL AND a.id = m.application_id ORDER BY a.view_index";

    public HomeApplicationJdbcDao() {
    	if ( log.isDebugEnabled() ) {
    		log.debug( "Creating {}", getClass().toString() );
    	}

    }
    
    @Override
    public List<HomeApplication> getGUIApplications( boolean isCentralAgent ) throws QException {
        
        List<HomeApplication> applications = getAgentApplications( isCentralAgent );

        if ( log.isDebugEnabled() ) {
            log.debug( "Retrieved applications: {}", applications );
        }

        return applications;
    }
    
    /**
     * Any exception, including one from a data source that was never set, is logged and leaves the
     * list empty, because results are added only after both queries succeed; the connection is
     * closed in every case.
     */
    private List<HomeApplication> getAgentApplications( boolean isCentralAgent ) {

        List<HomeApplication> applications = new ArrayList<HomeApplication>();

        Connection c = null;
        try {
            c = agentDataSource.getConnection();
            int branches = getNumberOfManagedBranches( c );
            applications.addAll( getContextApplications( c, (branches > 0), isCentralAgent ) );
        } catch ( SQLException sqle ) {
            log.error( "Could not query user applications from QAgent database [{}]", sqle.getMessage() );
        } catch ( Exception e ) {
            log.error( "Could not query user applications from QAgent database [{}]", e.getMessage() );
        } finally {
            JdbcUtils.closeConnection(c);
        }   
        
        return applications;
    }
    
    private int getNumberOfManagedBranches( Connection c ) throws SQLException {
        
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = c.prepareStatement( SQL_COUNT_BRANCHES );
            resultSet = statement.executeQuery();
            // count(*) normally yields exactly one row, so this check only guards against a driver
            // that returns none.
            if ( !resultSet.next() ) {
                return 0;
            }

            return resultSet.getInt( 1 );
        } finally {
            JdbcUtils.closeResultSet( resultSet );
            JdbcUtils.closeStatement( statement );
        }
    }

    /**
     * The TreeSet orders entries by HomeApplication's natural ordering rather than the query's
     * view_index order, and it drops entries that this ordering judges equal, so an application
     * joined to several authorised modules can collapse to one entry.
     */
    private Set<HomeApplication> getContextApplications( Connection connection, boolean branchesConfigured, boolean isCentralAgent ) throws SQLException {
        Set<HomeApplication> applications = new TreeSet<>();
        Subject subject = SecurityUtils.getSubject();
        Statement statement = null;
        ResultSet resultSet = null;
        
        try {
        	statement = connection.createStatement();
            String productName = connection.getMetaData().getDatabaseProductName();
            String driverName = connection.getMetaData().getDriverName();
            // Either the product name or the driver class name identifying PostgreSQL is enough to
            // select the boolean-aware query.
            if(productName.toLowerCase().contains("postgresql") || driverName.toLowerCase().contains(".postgresql")){
            	resultSet = statement.executeQuery( SQL_APPLICATION_MODULES_QUERY_POSTGRE_SQL );
            }else{
            	resultSet = statement.executeQuery( SQL_APPLICATION_MODULES_QUERY );
            }
            while ( resultSet.next() ) {
                String module = resultSet.getString( 1 );
                Boolean isDistributed = resultSet.getBoolean( 6 );
                Boolean branchApplication = resultSet.getBoolean( 7 );
                
                // check subject authorization for the QP application module
                if ( ( subject.hasRole( module ) || subject.hasRole( "admin" ) )
                        && isApplicationVisible( isCentralAgent, isDistributed, branchApplication, branchesConfigured ) ) {
                    
                    // if yes, add HomeApplication to list
                    HomeApplication homeApplication = new HomeApplication();
                    // Column 2, the application id, becomes the display name, while column 1, the
                    // module id, serves only as the role name in the check above.
                    homeApplication.setName( resultSet.getString( 2 ) );
                    homeApplication.setUrl( resultSet.getString( 3 ) );
                    homeApplication.setIconUrl( resultSet.getString( 4 ) );
                    homeApplication.setViewIndex( resultSet.getInt( 5 ) );
                    homeApplication.setBranchApplication( branchApplication );
                    applications.add( homeApplication );
                }
            }
            JdbcUtils.closeResultSet(resultSet);
            return applications;
        } finally {
            JdbcUtils.closeStatement( statement );
            JdbcUtils.closeResultSet( resultSet );
        }
    }
    
    /**
     * Central systems show non-distributed applications, plus branch applications when branches
     * exist; other agents show only distributed applications, and branch applications among them
     * only when branches exist. For example, a distributed branch application is hidden on both
     * kinds of system when there are zero branches, and shown on both when there are three.
     */
    private boolean isApplicationVisible( boolean isCentralSystem, boolean isDistributedApplication, boolean isBranchApplication, boolean agentHasBranches ) {
        
        if ( isCentralSystem ) {
            return !isDistributedApplication || (isBranchApplication && agentHasBranches);
        }
        return isDistributedApplication && ( !isBranchApplication || ( isBranchApplication && agentHasBranches ) );
    }

    /**
     * Must be called before getGUIApplications, because a missing source shows up only as a logged
     * error and an empty result.
     */
    public void setAgentDataSource( DataSource agentDataSource ) {
        this.agentDataSource = agentDataSource;
    }

}
