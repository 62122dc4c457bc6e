/*
 * Versions dim_queue rows for queues identified by client key, branch key and origin id. Lookups
 * are served from a static map shared by all instances. A name or branch change ends the row,
 * drops the map entry and inserts a new row. A description change is written in place and copied
 * into the cached object, so the map and the table stay aligned.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.scd.DimQueue;
import com.raltarel.qp.stat.json.Queue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository("dimQueueDAO")
public class DimQueueDAO extends AbstractSlowlyChangingDimensionDAO<DimQueue> {

    private static final String[] selectColumns = {"client_key", "branch_key", "origin_id"};
    private static final String[] insertColumns = {"client_key", "branch_key", "origin_id", "name", "description"};

    /**
     * Keyed client:branch:origin; for example client 3, branch 5 and queue 12 give "3:5:12".
     * Entries are added only for found rows and removed only when a row is versioned.
     */
    private static HashMap<String,DimQueue> dimQueueMap = new HashMap<>();
    
    @Autowired
    public DimQueueDAO(DataSource dataSource) {
        super(dataSource, "dim_queue");
    }

    /**
     * Returns the id of the current dim_queue row, creating or versioning it as needed.
     */
    public Long createOrUpdateDimension(Queue queue, Long clientKey, Long branchKey) {

    	String key = clientKey + ":" + branchKey + ":" + queue.getId(); 
        DimQueue dimQueue = fetchDimQueue(queue, clientKey, branchKey);
        // A null or empty description becomes a single space before any insert or comparison, so
        // the value compared in updatedIfChanged matches what gets stored.
        if(queue.getDescription() == null || queue.getDescription().length() == 0) {
        	queue.setDescription(" ");
        }
        if(dimQueue == null) {
            log.debug("dim_queue not found with origin_id '{}' for client key '{}'.", new Object[] {queue.getId(), clientKey});
            return create(insertColumns, new Object[] {clientKey, branchKey, queue.getId(), queue.getName(), queue.getDescription()});
        }
        else {
            log.debug("dim_queue found with id '{}', and name '{}'.", new Object[] {dimQueue.getId(), dimQueue.getName()});
            if(hasChanged(dimQueue, queue, branchKey)) {
                end(dimQueue.getId());
                // Removing the entry makes the next lookup read the new row from the table rather
                // than the ended one.
                dimQueueMap.remove(key);
                return create(insertColumns, new Object[] {clientKey, branchKey, queue.getId(), queue.getName(), queue.getDescription()});
            } else {
                updatedIfChanged(dimQueue, queue);
                return dimQueue.getId();
            }
        }
    }

    private DimQueue fetchDimQueue(Queue queue, Long clientKey, Long branchKey) {
    	String key = clientKey + ":" + branchKey + ":" + queue.getId();
    	DimQueue dimQueue = dimQueueMap.get(key);
    	// Misses are not cached, so an unknown queue is queried on each call until its row is read
    	// back from the table.
    	if (dimQueue == null) {
	    	dimQueue = fetch(selectColumns, new Object[]{clientKey, branchKey, queue.getId()}, new DimQueueRowMapper());
	    	if (dimQueue != null) {
	    		dimQueueMap.put(key, dimQueue);
	    	}
    	}
    	return dimQueue;
    }
    
    /**
     * Only the name and branch key force a new version; description changes are handled by
     * updatedIfChanged.
     */
    private boolean hasChanged(DimQueue dimQueue, Queue queue, Long branchKey) {
        if (!dimQueue.getName().equals(queue.getName())) {
            return true;
        }
        if(!dimQueue.getBranchKey().equals(branchKey)) {
            return true;
        }

        return false;
    }

    /**
     * Updates the cached object as well, so later calls with the same description do not repeat
     * the update.
     */
    private void updatedIfChanged(DimQueue dimQueue, Queue queue) {
        if (!dimQueue.getDescription().equals(queue.getDescription())) {
            update(dimQueue.getId(), "description", queue.getDescription());
            dimQueue.setDescription(queue.getDescription());
        }
    }

    /**
     * Reads by position, relying on SELECT * ordering id, client_key, branch_key, origin_id, name,
     * description, start_date and end_date.
     */
    private class DimQueueRowMapper implements RowMapper<DimQueue> {

        @Override
        public DimQueue mapRow(ResultSet rs, int line) throws SQLException {
            DimQueue dimQueue = new DimQueue();
            dimQueue.setId(rs.getLong(1));
            dimQueue.setClientKey(rs.getLong(2));
            dimQueue.setBranchKey(rs.getLong(3));
            dimQueue.setOriginId(rs.getLong(4));
            dimQueue.setName(rs.getString(5));
            dimQueue.setDescription(rs.getString(6));
            dimQueue.setStartDate(rs.getDate(7));
            dimQueue.setEndDate(rs.getDate(8));
            return dimQueue;
        }

    }

}
