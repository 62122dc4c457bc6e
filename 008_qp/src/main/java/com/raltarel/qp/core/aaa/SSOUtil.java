/*
 * Reads a single general parameter from the database to decide whether single sign-on is switched
 * on. Every failure path, including a null data source, a missing row or a database error, yields
 * false.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.init.DefaultGeneralParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for SSO
 */
public class SSOUtil
{
	private static final Logger log = LoggerFactory.getLogger(SSOUtil.class);
	
	/**
	 * The parameter id is concatenated into the SQL text once, when the class loads.
	 */
	private static final String SQL_SSO_CONFIG_QUERY = "SELECT id, value FROM general_parameters WHERE id = '" + DefaultGeneralParameter.SSO_ENABLED.getId()+"'";
	
	/**
	 * Check if SSO is enabled
	 */
	public static boolean isSSOEnabled(DataSource dataSource)
	{
		boolean isSSOEnabled = false;
		
		if (dataSource != null)
		{
			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				c = dataSource.getConnection();
				
				ps = c.prepareStatement(SQL_SSO_CONFIG_QUERY);
				rs = ps.executeQuery();
				
				// If several rows come back, the last one decides.
				while (rs.next())
				{
					// Only the text "true", case-insensitively, enables SSO; a null value or any
					// other text gives false.
					isSSOEnabled = Boolean.parseBoolean(rs.getString(2));
                }
			}
			catch (Exception e)
			{
				// Failures are logged only at debug level and leave the result false, so a broken
				// connection disables SSO without any visible error.
				log.debug(e.getMessage(), e);
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}
		}
		
		return isSSOEnabled;
	}
}
