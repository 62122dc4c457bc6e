/*
 * Versions dim_staff rows for staff identified by client key and user name, with a static
 * concurrent map caching found rows. A changed name, first name or last name ends the current row,
 * drops the cache entry and inserts a new row. Every insert also copies the first and last name
 * into the rpt_ columns. One method returns the row id, the other the row itself, re-reading it
 * after an insert.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.scd.DimStaff;
import com.raltarel.qp.stat.json.Staff;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.util.ObjectUtils;

@Repository("dimStaffDAO")
public class DimStaffDAO extends AbstractSlowlyChangingDimensionDAO<DimStaff> {

	private static final String TABLE_NAME = "dim_staff";

    /**
     * Staff rows are matched on user name within a client; origin_id is stored but not used for
     * matching.
     */
    private static final String[] selectColumns = {"client_key", "name"};
    private static final String[] insertColumns = {"client_key", "origin_id", "name", "first_name", "last_name"};

	/**
	 * Keyed client:username; for example client 4 and user name u1 give "4:u1".
	 */
	private static Map<String, DimStaff> dimStaffMap = new ConcurrentHashMap<String, DimStaff>();


    @Autowired
    public DimStaffDAO(DataSource dataSource) {
        super(dataSource, TABLE_NAME);
    }
    
    /**
     * Returns the id of the current row, inserting or versioning it as needed.
     */
    public Long createOrUpdateDimension(Staff staff, Long clientKey) {
        DimStaff dimStaff = fetchDimStaff(staff, clientKey);
        if(dimStaff == null) {
            log.debug("dim_staff not found with name '{}' for client key '{}'.", new Object[] {staff.getUserName(),clientKey});
            return createStaff(clientKey, staff);
        }
        else {
            log.debug("dim_staff found with name '{}'.", new Object[] {dimStaff.getName()});
            if(hasChanged(dimStaff, staff)) {
            	end(dimStaff.getId());
            	dimStaffMap.remove(getKey(clientKey,staff));
            	return createStaff(clientKey, staff);
            } else {
               return dimStaff.getId();
            }
        }    	
    }

    /**
     * Makes the same decisions as createOrUpdateDimension but returns the row. After an insert,
     * fetchDimStaff misses the cache, reads the new row from the table and caches it.
     */
    public DimStaff getCreateOrUpdateDimension(Staff staff, Long clientKey) {

    	DimStaff dimStaff = fetchDimStaff(staff, clientKey);
        if(dimStaff == null) {
            log.debug("dim_staff not found with name '{}' for client key '{}'.", new Object[] {staff.getUserName(),clientKey});
            createStaff(clientKey, staff);
            return fetchDimStaff(staff,clientKey);
        }
        else {
            log.debug("dim_staff found with name '{}'.", new Object[] {dimStaff.getName()});
            if(hasChanged(dimStaff, staff)) {
            	end(dimStaff.getId());
            	dimStaffMap.remove(getKey(clientKey,staff));
            	createStaff(clientKey, staff);
            	return fetchDimStaff(staff,clientKey);
            } 
            return dimStaff;
        }    	
    }
    
    /**
     * The insert and the rpt_ update are separate statements. The update filters on name only, so
     * every row with that user name, for any client key and any version, receives the new report
     * names.
     */
    private Long createStaff(Long clientKey, Staff staff){
    	 Long id = create(insertColumns, new Object[] {clientKey, staff.getId(), staff.getUserName(), staff.getFirstName(), staff.getLastName()});
    	 updateRptName(staff.getUserName(),staff.getFirstName(),staff.getLastName());
    	 return id;
    }
    
    private void updateRptName(String userName, String firstName, String lastName) {
    	log.debug("Updating rpt_first_name and rpt_last_name with value: " + firstName + " " + lastName + " for staff with name: " + userName);
    	getJdbcTemplate().update("UPDATE dim_staff SET rpt_first_name = ?, rpt_last_name = ? WHERE name = ?",new Object[]{firstName, lastName,userName});
    }

    private String getKey(Long clientKey,Staff staff)
    {
    	return clientKey + ":" + staff.getUserName(); 
    }
    
    
    /**
     * Lets callers drop a cached row so the next lookup reads the table again.
     */
    public void evictCache(Staff staff, Long clientKey)
    {
    	dimStaffMap.remove(getKey(clientKey,staff));
    }
    
    private DimStaff fetchDimStaff(Staff staff, Long clientKey) {
    	String key = getKey(clientKey,staff);
    	// A miss is not cached, so unknown staff are queried on each call until a row exists.
    	DimStaff dimStaff = dimStaffMap.get(key);
    	if (dimStaff == null) {
	    	dimStaff = fetch(selectColumns, new Object[] {clientKey, staff.getUserName()}, new DimStaffRowMapper());
	    	if (dimStaff != null) {
	    		dimStaffMap.put(key, dimStaff);
	    	}
    	}
    	return dimStaff;

    }

    /**
     * The stored name is dereferenced directly and must not be null. First and last names are
     * compared null-safely, so null against null counts as unchanged.
     */
    private boolean hasChanged(DimStaff dimStaff, Staff staff) {
    	if (!dimStaff.getName().equals(staff.getUserName())) {
    		return true;
    	}
    	if (!ObjectUtils.nullSafeEquals(dimStaff.getFirstName(), staff.getFirstName())) {
    		return true;
    	}
    	if (!ObjectUtils.nullSafeEquals(dimStaff.getLastName(), staff.getLastName())) {
    		return true;
    	}
    	return false;
    }

    /**
     * Reads by column label, so it does not depend on the column order of SELECT *.
     */
    class DimStaffRowMapper implements RowMapper<DimStaff> {
    	
    	@Override
    	public DimStaff mapRow(ResultSet rs, int line) throws SQLException {
    		DimStaff dimStaff = new DimStaff();
    		dimStaff.setId(rs.getLong("id"));
    		dimStaff.setClientKey(rs.getLong("client_key"));
    		dimStaff.setOriginId(rs.getLong("origin_id"));
    		dimStaff.setName(rs.getString("name"));
            dimStaff.setFirstName(rs.getString("first_name"));
            dimStaff.setLastName(rs.getString("last_name"));
    	    dimStaff.setStartDate(rs.getDate("start_date"));
    		dimStaff.setEndDate(rs.getDate("end_date"));
    		return dimStaff;    		
    	}
    }

}
