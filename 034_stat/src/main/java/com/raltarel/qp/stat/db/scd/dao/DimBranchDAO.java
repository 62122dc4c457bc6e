/*
 * Keeps the dim_branch table as a slowly changing dimension keyed by client key and origin id,
 * always working on the active row, the one with a null end_date and the highest id. When a full
 * branch's name or time zone differs, the active row is ended, its agent connection closed, a new
 * row inserted, and units and branch groups moved from the old key to the new one; other
 * differences are written into the same row. Small-branch calls compare only the name and insert
 * just client key, origin id and name. Each insert then copies the name into rpt_name on every row
 * sharing that origin id.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.SmallBranch;
import com.raltarel.qp.stat.monitoring.agent.dao.DimBranchAgentDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimBranchAgent;
import com.raltarel.qp.stat.monitoring.unitevent.repository.DimUnitRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository("dimBranchDAO")
public class DimBranchDAO extends AbstractSlowlyChangingDimensionDAO<DimBranch> {

    /**
     * Passed to the base class as the table to query, and also used directly by the rpt_name
     * update.
     */
    private static final String TABLE_NAME = "dim_branch";

    /**
     * Lookup columns for the active row; the bound values must follow the same order, client key
     * first and then origin id.
     */
    private static final String[] selectColumns = new String[]{"client_key", "origin_id"};
    /**
     * Insert order must match the value array built in createBranch(Long, Branch); create appends
     * start_date itself as the last column.
     */
    private static final String[] insertColumns = new String[]{
            "client_key",
            "origin_id",
            "name",
            "description",
            "address_line1",
            "address_line2",
            "address_line3",
            "address_line4",
            "address_line5",
            "address_post_code",
            "longitude",
            "latitude",
            "time_zone"
    };

    /**
     * Static, so one map is shared by every instance of this DAO; keys have the form clientKey +
     * ":" + origin id, for example client 7 and branch 42 give "7:42".
     */
    private static Map<String, DimBranch> dimBranchMap = new ConcurrentHashMap<String, DimBranch>();

    @Autowired
    private DimBranchGroupDAO dimBranchGroupDAO;

    @Autowired
    private DimBranchAgentDAO dimBranchAgentDAO;

    @Autowired
    private DimUnitRepository dimUnitRepository;

    /**
     * Constructor
     *
     * @param dataSource
     */
    @Autowired
    public DimBranchDAO(DataSource dataSource) {
        super(dataSource, TABLE_NAME);
    }

    /**
     * CREATE OR UPDATE
     * <p/>
     * FULL branch! not smallbranches
     *
     * @param clientKey
     * @param branch
     * @return
     */
    public Long createOrUpdateDimension(Long clientKey, Branch branch) {
        // The same key format is used by every put and remove on the cache and by evictCache(Long,
        // Long).
        String key = clientKey + ":" + branch.getId();
        DimBranch dimBranch = dimBranchMap.get(key);
        if (dimBranch == null) {
            // On a cache miss the database is read; fetch returns the active row with the highest
            // id, or null, and only a found row is cached.
            dimBranch = fetch(selectColumns, new Object[]{clientKey, branch.getId()}, new DimBranchRowMapper());
            if(dimBranch != null) {
                dimBranchMap.put(key, dimBranch);
            }
        }


        if (dimBranch == null) {
            log.debug("dim_branch not found with origin_id '{}' for client key '{}'.", branch.getId(), clientKey);
            return createBranch(clientKey, branch);

        } else {
            log.debug("dim_branch found with id '{}', and name '{}'.", dimBranch.getId(), dimBranch.getName());
            if (isChanged(dimBranch, branch)) {
                // name or timezone is updated. branch must be updated.
                // create a new entry in the dimension table. And end the current entry.

                end(dimBranch.getId());
                // The old row is ended before the new one is inserted so that only the new row
                // stays active, and the agent connection is looked up by the old key, which is
                // still the current one at that point.
                DimBranchAgent agentConnection = dimBranchAgentDAO.getAgentConnectionForBranch(dimBranch.getId());
                closeAgentConnection(agentConnection);
                dimBranchMap.remove(key);

                Long newBranchKey = createBranch(clientKey, branch);
                // Units and branch groups are repointed only after the new key exists, since both
                // calls take it as their target.
                dimUnitRepository.updateUnitsForBranch(dimBranch.getId(), newBranchKey);
                dimBranchGroupDAO.updateBranchGroupForBranch(clientKey, dimBranch, branch, newBranchKey);

                return newBranchKey;

            } else {
                // Differences other than name and time zone overwrite columns of the existing row,
                // so the branch keeps its key.
                checkAndUpdate(dimBranch, branch);
                // checkAndUpdate writes to the database but not to dimBranch, so a cached copy
                // would be stale and is dropped.
                dimBranchMap.remove(key);
                return dimBranch.getId();
            }
        }
    }

    /**
     * Creates or updates a branch using a small branch.
     * Only the name is needed for comparison.
     * All other data is set when creating only!
     *
     * @param clientKey
     * @param branch
     * @return
     */
    public Long createOrUpdateDimension(Long clientKey, SmallBranch branch) {
        // Reads the database directly; the cache is only removed from here, never read or filled.
        DimBranch dimBranch = fetch(selectColumns, new Object[]{clientKey, branch.getId()}, new DimBranchRowMapper());

        if (dimBranch == null) {
            log.debug("dim_branch not found with origin_id '{}' for client key '{}'.", branch.getId(), clientKey);
            return createBranch(clientKey, branch);

        } else {
            log.debug("dim_branch found with id '{}', and name '{}'.", dimBranch.getId(), dimBranch.getName());
            // Only the name is compared, via equals on the stored name, so a null stored name
            // throws; description, address and time zone from a small branch never trigger a new
            // row.
            if (hasChanged(dimBranch, branch.getName())) {
                // name is updated. A new row must be inserted.
                end(dimBranch.getId());
                dimBranchMap.remove(clientKey + ":" + branch.getId());
                return createBranch(clientKey, branch);
            }
            return dimBranch.getId();
        }
    }

    /**
     * Both names must be non-null or a NullPointerException is thrown. Time zone only counts when
     * the incoming branch has one with an ID: stored "A" against incoming "A" gives false, stored
     * "A" against incoming "B" gives true, and a null incoming time zone gives false whatever is
     * stored.
     */
    private boolean isChanged(DimBranch dimBranch, Branch branch) {

        if (branch.getName() == null) {
            throw new NullPointerException("branch.getName()");
        }
        if (dimBranch.getName() == null) {
            throw new NullPointerException("dimBranch.getName()");
        }

        if (!dimBranch.getName().equals(branch.getName())) {
            return true;
        }
        if (branch.getTimeZone() != null && branch.getTimeZone().getID() != null) {
            if (!branch.getTimeZone().getID().equals(dimBranch.getTimeZone())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Unlike createOrUpdateDimension, an existing active row is returned as it is, without
     * comparing names; a newly inserted row is read back by its generated id.
     */
    public DimBranch findOrCreateDimension(Long clientKey, SmallBranch branch) {
        DimBranch dimBranch = fetch(selectColumns, new Object[]{clientKey, branch.getId()}, new DimBranchRowMapper());

        if (dimBranch == null) {
            log.debug("dim_branch not found with origin_id '{}' for client key '{}'.", branch.getId(), clientKey);
            Long key = createBranch(clientKey, branch);
            return findById(key);
        } else {
            return dimBranch;
        }
    }


    /**
     * Delete branch.
     *
     * @param clientKey
     * @param branch
     */
    public void delete(Long clientKey, Branch branch) {
        // Only an active row can be deleted; if none exists for this client and origin id, a
        // RuntimeException is thrown and nothing is changed.
        Long id = fetchDimBranchId(clientKey, branch.getId());
        if (id != null) {

            // Deleting ends the row rather than removing it, so the history stays in the table.
            end(id);
            dimBranchMap.remove(clientKey + ":" + branch.getId());
            DimBranchAgent agentConnection = dimBranchAgentDAO.getAgentConnectionForBranch(id);
            closeAgentConnection(agentConnection);

        } else {
            throw new RuntimeException("dim_branch with origin_id '" + branch.getId()
                    + "' for client key '" + clientKey + "' not found!");
        }
    }

    /**
     * Find branch's DB ID.
     *
     * @param clientKey
     * @param originId
     * @return Keys, null if not found
     */
    protected Long fetchDimBranchId(Long clientKey, Long originId) {
        // Returns the key of the active row, or null when there is none.
        DimBranch dimBranch = fetch(selectColumns, new Object[]{clientKey, originId}, new DimBranchRowMapper());
        if (dimBranch != null) {
            return dimBranch.getId();
        }
        return null;
    }

    /**
     * Values follow insertColumns one for one; getTimeZone() must be non-null here, unlike in
     * isChanged, or the call throws before anything is written.
     */
    private Long createBranch(Long clientKey, Branch branch) {
        Long id = create(insertColumns, new Object[]{
                clientKey,
                branch.getId(),
                branch.getName(),
                branch.getDescription(),
                branch.getAddressLine1(),
                branch.getAddressLine2(),
                branch.getAddressLine3(),
                branch.getAddressLine4(),
                branch.getAddressLine5(),
                branch.getAddressPostCode(),
                branch.getLongitude(),
                branch.getLatitude(),
                branch.getTimeZone().getID()
        });
        updateRptName(branch.getId(), branch.getName());
        return id;
    }

    private Long createBranch(Long clientKey, SmallBranch branch) {
        // Only the three identifying columns are set; the others stay at the table's defaults
        // until a full branch updates them.
        Long id = create(new String[]{"client_key", "origin_id", "name"}, new Object[]{
                clientKey,
                branch.getId(),
                branch.getName()
        });
        updateRptName(branch.getId(), branch.getName());
        return id;
    }

    /**
     * Not limited by client_key or end_date, so ended rows of every client with this origin id get
     * the new name too.
     */
    private void updateRptName(Long originId, String rptName) {
        log.debug("Updating rpt_name with value: " + rptName + " for branches with origin_id: " + originId);
        getJdbcTemplate().update("UPDATE " + TABLE_NAME + " SET rpt_name = ? WHERE origin_id = ?", new Object[]{rptName, originId});
    }

    private void checkAndUpdate(DimBranch dimBranch, Branch branch) {
        // Each getter on branch but the time zone must return non-null, since equals is called on it.
        if (!branch.getDescription().equals(dimBranch.getDescription())) {
            update(dimBranch.getId(), "description", branch.getDescription());
        }
        if (!branch.getAddressLine1().equals(dimBranch.getAddressLine1())) {
            update(dimBranch.getId(), "address_line1", branch.getAddressLine1());
        }
        if (!branch.getAddressLine2().equals(dimBranch.getAddressLine2())) {
            update(dimBranch.getId(), "address_line2", branch.getAddressLine2());
        }
        if (!branch.getAddressLine3().equals(dimBranch.getAddressLine3())) {
            update(dimBranch.getId(), "address_line3", branch.getAddressLine3());
        }
        if (!branch.getAddressLine4().equals(dimBranch.getAddressLine4())) {
            update(dimBranch.getId(), "address_line4", branch.getAddressLine4());
        }
        if (!branch.getAddressLine5().equals(dimBranch.getAddressLine5())) {
            update(dimBranch.getId(), "address_line5", branch.getAddressLine5());
        }
        if (!branch.getAddressPostCode().equals(dimBranch.getAddressPostCode())) {
            update(dimBranch.getId(), "address_post_code", branch.getAddressPostCode());
        }
        // The stored values come from getDouble, which reads SQL NULL as 0.0, and the incoming
        // ones are unboxed, so a null incoming latitude or longitude throws.
        if (branch.getLatitude().doubleValue() != dimBranch.getLatitude().doubleValue()) {
            update(dimBranch.getId(), "latitude", branch.getLatitude());
        }
        if (branch.getLongitude().doubleValue() != dimBranch.getLongitude().doubleValue()) {
            update(dimBranch.getId(), "longitude", branch.getLongitude());
        }
        // A null incoming time zone leaves the stored one unchanged.
        if (branch.getTimeZone() != null && !branch.getTimeZone().getID().equals(dimBranch.getTimeZone())) {
            update(dimBranch.getId(), "time_zone", branch.getTimeZone().getID());
        }
    }

    /**
     * A null connection is ignored; otherwise its end date is set to now before it is handed to
     * closeConnection.
     */
    private void closeAgentConnection(DimBranchAgent agentConnection) {
        if (agentConnection != null) {
            agentConnection.setEndDate(getCurrentTimeStamp());
            dimBranchAgentDAO.closeConnection(agentConnection);
        }
    }

    /**
     * fetch still filters on end_date IS NULL, so an ended row's key gives null.
     */
    public DimBranch findById(Long branchKey) {
        return fetch(new String[]{"id"}, new Object[]{branchKey}, new DimBranchRowMapper());
    }

    /**
     * Find by origin_id
     * @param originId
     * @return DimBranch, null if not found
     */
    public DimBranch findByOriginId(Long originId) {
        // Does not filter by client key, so if several clients share an origin id, the active row
        // with the highest id is returned.
        return fetch(new String[]{"origin_id"}, new Object[]{originId}, new DimBranchRowMapper());
    }

    /**
     * getLong and getDouble return 0 for SQL NULL, so missing ids or coordinates read as 0; the
     * time zone is kept as its ID string.
     */
    class DimBranchRowMapper implements RowMapper<DimBranch> {

        @Override
        public DimBranch mapRow(ResultSet rs, int line) throws SQLException {
            DimBranch dimBranch = new DimBranch();

            dimBranch.setId(rs.getLong("id"));
            dimBranch.setClientKey(rs.getLong("client_key"));
            dimBranch.setOriginId(rs.getLong("origin_id"));
            dimBranch.setName(rs.getString("name"));
            dimBranch.setDescription(rs.getString("description"));
            dimBranch.setAddressLine1(rs.getString("address_line1"));
            dimBranch.setAddressLine2(rs.getString("address_line2"));
            dimBranch.setAddressLine3(rs.getString("address_line3"));
            dimBranch.setAddressLine4(rs.getString("address_line4"));
            dimBranch.setAddressLine5(rs.getString("address_line5"));
            dimBranch.setAddressPostCode(rs.getString("address_post_code"));
            dimBranch.setLongitude(rs.getDouble("longitude"));
            dimBranch.setLatitude(rs.getDouble("latitude"));
            dimBranch.setStartDate(rs.getDate("start_date"));
            dimBranch.setEndDate(rs.getDate("end_date"));
            dimBranch.setTimeZone(rs.getString("time_zone"));

            return dimBranch;
        }
    }

    /**
     * Clears the shared map for every instance.
     */
    public void evictCache() {
        dimBranchMap.clear();
    }

    /**
     * Removes one entry, built in the same "clientKey:originId" form used for cache keys above.
     */
    public void evictCache(Long clientKey, Long id) {
        String key = clientKey + ":" + id;
        dimBranchMap.remove(key);
    }
}
