/*
 * Keeps the dim_branch_group table in step with the branch hierarchy. Each row is either a group
 * (branch_key null) or a branch leaf linked to a dim_branch row, and parent_key holds the id of
 * the open parent group row. Incoming BranchGroup objects are matched against open rows (end_date
 * null). When hasChanged flags the incoming name, the row is ended, a replacement is inserted and
 * the whole subtree is re-created under it. A parent move only rewrites parent_key in place, and
 * deletion ends a row and all its descendants. Parents must be stored before their children,
 * because resolving parent_key throws when the parent has no open group row.
 */
package com.raltarel.qp.stat.db.scd.dao;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.DimBranchGroup;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.BranchGroup;
import com.raltarel.qp.stat.json.BranchGroupTypeEnum;
import com.raltarel.qp.stat.json.SmallBranch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository("dimBranchGroupDAO")
public class DimBranchGroupDAO extends AbstractSlowlyChangingDimensionDAO<DimBranchGroup> {

    /**
     * Positional with the values passed to fetch in createOrUpdateDimension and delete: client
     * key, origin id, branch key, parent key.
     */
    private static final String[] selectColumns = {"client_key", "origin_id", "branch_key", "parent_key"};
    /**
     * The order differs from selectColumns, with parent_key before branch_key, and every create
     * call below passes its values in this order.
     */
    private static final String[] insertColumns = {"client_key", "origin_id", "parent_key", "branch_key", "name"};

    /**
     * Used to make sure a dim_branch row exists for BRANCH-type groups and to look up its key.
     */
    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    public DimBranchGroupDAO(DataSource dataSource) {
        super(dataSource, "dim_branch_group");
    }


    /**
     * Returns the id of the current row for the group, creating or versioning it as needed. Throws
     * if the group names a parent that has no open group row.
     */
    public Long createOrUpdateDimension(Long clientKey, BranchGroup group) {

        // Stays null for plain groups. That null selects the group-only lookup below and is
        // written as the branch_key of any inserted row.
        Long branchKey = null;

        // If BranchGroup is a branch then we need to fetch corresponding
        // dim_branch_id from dim_branch.
        if(group.getType().equals(BranchGroupTypeEnum.BRANCH)) {
            // DimBranchDAO takes a SmallBranch, so the group's id and name are copied into one.
            // The branch dimension is therefore created on demand here, unlike in delete, which
            // requires it to exist.
            SmallBranch branch = new SmallBranch();
            branch.setId(group.getId());
            branch.setName(group.getName());
            branchKey = dimBranchDAO.createOrUpdateDimension(clientKey, branch);
        }

        DimBranchGroup dimBranchGroup = null;
        Long parentKey = null;

        // If the BranchGroup has a parentId, then fetch the dim_branch_group.id (parentKey)
        // for the dim_branch_group with this origin_id.
        if(group.getParentId() != null) {
            // Resolved before the lookup because branch rows are matched on parent_key too, and
            // the same value goes into any inserted row.
            parentKey = fetchParentGroupId(clientKey, group);
        }

        // If BranchGroup is a branch, then fetch based on client_key, branchKey, origin_id, and parent_key
        // But if no branchKey, fetch based on client_key and origin_id
        if(branchKey == null)
            dimBranchGroup = fetchBranchGroup(clientKey, group.getId());
        else
            dimBranchGroup = fetch(selectColumns, new Object[] {clientKey, group.getId(),
                                                                branchKey, parentKey}, new DimBranchGroupRowMapper());

        // For branches the lookup includes parent_key, so a branch seen under a different parent
        // finds no row here and gets a new one.
        if(dimBranchGroup == null) {
            if(branchKey == null)
                log.debug("dim_branch_group not found with origin_id '{}' for client key '{}'.",
                        new Object[] {group.getId(), clientKey});
            return create(insertColumns, new Object[] {clientKey, group.getId(), parentKey, branchKey, group.getName()});
        } else {
            log.debug("dim_branch_group found with id '{}', parent_id '{}', and name '{}'.",
                    new Object[] {dimBranchGroup.getId(), dimBranchGroup.getParentKey(), dimBranchGroup.getName()});
            // Example: group origin 7 is renamed from North to North East and has child group 9
            // and branch 12. The old row is ended and new row N is inserted. Rows 9 and 12 are
            // ended and re-inserted with parent_key N, and the recursion repeats this for 9's
            // children using 9's new id.
            if(hasChanged(dimBranchGroup, group.getName())) {
                end(dimBranchGroup.getId());
                Long newId = create(insertColumns, new Object[] {clientKey, group.getId(), parentKey, branchKey, group.getName()});
                //Create new groups for children. End previous ones
                updateChildBranchGroups(dimBranchGroup, newId, true);
                return newId;
            } else {
                // With the same name the row is kept and only parent_key is corrected in place,
                // without a new version.
                updateIfParentChanged(dimBranchGroup, group);
                return dimBranchGroup.getId();
            }
        }
    }

    /**
     * Ends all child rows of the given group, recursing into child groups.
     * When update is true, new child rows are created under newId.
     */
    private void updateChildBranchGroups(DimBranchGroup oldBranchGroup, Long newId, boolean update) {
        List<DimBranchGroup> children = fetchBranchGroupsByParentId(oldBranchGroup);
        if (children == null || children.isEmpty()) {
            return;
        }

        for (DimBranchGroup branchGroup : children) {
            end(branchGroup.getId());
            // The row mapper turns a SQL NULL branch_key into 0. Turning 0 back into null makes
            // the re-created row store null and lets the child be treated as a group below.
            Long branch_key = branchGroup.getBranchKey();
            if(branch_key == 0)
                branch_key = null;
            Long newGroupId = null;
            // With update false, newGroupId stays null and nothing is inserted, so the recursion
            // only ends descendants, as delete needs.
            if (update) {
                newGroupId = create(insertColumns, new Object[] {branchGroup.getClientKey(),
                          branchGroup.getOriginId(),
                          newId,
                          branch_key,
                          branchGroup.getName()});
            }
            // Only group children are walked further; branch leaves stop the recursion.
            if (branch_key == null) {
                updateChildBranchGroups(branchGroup, newGroupId, update);
            }
        }
    }

    /**
     * Reads columns by position, so it relies on SELECT * returning id, client_key, origin_id,
     * parent_key, branch_key, name, start_date and end_date in that order. getLong yields 0 for
     * SQL NULL, which is why callers test parent and branch keys against 0.
     */
    private class DimBranchGroupRowMapper implements RowMapper<DimBranchGroup> {
        @Override
        public DimBranchGroup mapRow(ResultSet rs, int line) throws SQLException {
            DimBranchGroup dimBranchGroup = new DimBranchGroup();
            dimBranchGroup.setId(rs.getLong(1));
            dimBranchGroup.setClientKey(rs.getLong(2));
            dimBranchGroup.setOriginId(rs.getLong(3));
            dimBranchGroup.setParentKey(rs.getLong(4));
            dimBranchGroup.setBranchKey(rs.getLong(5));
            dimBranchGroup.setName(rs.getString(6));
            dimBranchGroup.setStartDate(rs.getDate(7));
            dimBranchGroup.setEndDate(rs.getDate(8));
            return dimBranchGroup;
        }
        
    }


    /**
     * Ends the open row for the group and every descendant, and throws if no row can be found.
     * Unlike createOrUpdateDimension, it never creates the dim_branch row and throws when it is
     * missing.
     */
    public void delete(Long clientKey, BranchGroup group) {
        //Need branchKey to fetch dim_branch_group
        Long branchKey = null;
        if(group.getType().equals(BranchGroupTypeEnum.BRANCH)) {
           branchKey = fetchBranchKey(clientKey, group);
        }

        DimBranchGroup dimBranchGroup = null;
        Long parentKey = null;

        //Need parent key to fetch dimBranchGroup
        if(group.getParentId() != null) {
            parentKey = fetchParentGroupId(clientKey, group);
        }

        if(branchKey == null)
            dimBranchGroup = fetchBranchGroup(clientKey, group.getId());
        else
            dimBranchGroup = fetch(selectColumns, new Object[] {clientKey, group.getId(),
                                                                branchKey, parentKey}, new DimBranchGroupRowMapper());
        
        //If we have not been able to find the branch to delete, try to fetch it
        //under its parent group irrespective of the branch key.
        if(dimBranchGroup == null && group.getType().equals(BranchGroupTypeEnum.BRANCH)) {
            log.debug("Could not find branch to delete, attempting to locate irrespective of actual branch key, id={}, client key={}", new Object[] {group.getId(), clientKey});
            dimBranchGroup = fetchBranch(clientKey, group);
        }


        if(dimBranchGroup != null) {
            end(dimBranchGroup.getId());
            // Children are ended with update false, so no replacement rows are created.
            updateChildBranchGroups(dimBranchGroup, null, false);
        } else {
            throw new RuntimeException("dim_branch_group with origin_id '" + group.getId() + "', and branch_key '" +
                    branchKey + "', and parent_key '" + parentKey + "' for client key '" + clientKey + "' not found!");
        }
    }

    /**
     * Re-points every open row that references the old dim_branch id to newBranchId. Each row is
     * ended and a copy is inserted with the API branch's name, keeping its origin id and parent
     * key. Child rows are not revisited here.
     */
    public void updateBranchGroupForBranch(Long clientKey, DimBranch oldDimBranch, Branch apiBranch, Long newBranchId) {
        List<DimBranchGroup> oldBranches = fetchBranchesByBranchKey(clientKey, oldDimBranch);

        if(oldBranches != null) {
            for(DimBranchGroup oldBranch : oldBranches) {
                log.debug("updating dim_branch_group for branch with orig id {}, old name={} and new name={}", new Object[] {oldBranch.getOriginId(), oldBranch.getName(), apiBranch.getName()});

                end(oldBranch.getId());

                create(insertColumns, new Object[] {clientKey, oldBranch.getOriginId(),
                        oldBranch.getParentKey(), newBranchId, apiBranch.getName()});
            }
        }

    }


    /**
     * Throws instead of returning null, so delete stops when the branch dimension is missing.
     */
    private Long fetchBranchKey(Long clientKey, BranchGroup branch) {
        Long branchKey = dimBranchDAO.fetchDimBranchId(clientKey, branch.getId());
        if(branchKey == null) {
            throw new RuntimeException("dim_branch not found for origin_id '" + branch.getId() + "' and client_key '" +
                    clientKey + "' for BranchGroup of type 'BRANCH'.");
        }
        return branchKey;
    }

    /**
     * Maps the parent's origin id to the id of its open group row. Only group rows (branch_key
     * null) can be resolved as parents here.
     */
    private Long fetchParentGroupId(Long clientKey, BranchGroup group) {
        DimBranchGroup dimBranchGroup = fetchBranchGroup(clientKey, group.getParentId());
        if(dimBranchGroup != null){

            return dimBranchGroup.getId();
        } else {
            throw new RuntimeException("dim_branch_group specified as parent with origin_id '" + group.getParentId() +
                        "' for client key '" + clientKey + "' not found!");
        }
    }

    /**
     * Only open group rows are considered, and the first match is returned if several exist.
     */
    public DimBranchGroup fetchBranchGroup(Long clientKey, Long originId) {
        List<DimBranchGroup> results = getJdbcTemplate().query(
                "SELECT * FROM dim_branch_group WHERE client_key=? AND origin_id=? AND branch_key IS NULL AND end_date IS NULL",
                new Object[] { clientKey, originId },
                new DimBranchGroupRowMapper());
        return !results.isEmpty() ? results.get(0) : null;
    }

    /**
     * Looks up an open branch row by origin id under the open group of its parent origin id,
     * accepting any non-null branch_key. Throws when that parent group is not found.
     */
    public DimBranchGroup fetchBranch(Long clientKey, BranchGroup branch) {

        DimBranchGroup parent = fetchBranchGroup(clientKey, branch.getParentId());

        if(parent == null) {
            throw new RuntimeException("Unable to fetch parent with origin id " + branch.getParentId() + " for branch with origin id "+ branch.getId() + " and client key " + clientKey);
        }

        StringBuilder selectSql = new StringBuilder();
        // The parent id comes from a row read from the database and is written into the SQL text,
        // while the client key and origin id are bound parameters.
        selectSql.append("SELECT * FROM dim_branch_group WHERE client_key=? AND origin_id=? AND parent_key = ")
        		.append(parent.getId())
                 .append(" AND branch_key IS NOT NULL")
                 .append(" AND end_date IS NULL");
                
        List<DimBranchGroup> results = getJdbcTemplate().query(
                selectSql.toString(),
                new Object[] { clientKey, branch.getId() },
                new DimBranchGroupRowMapper());
        return !results.isEmpty() ? results.get(0) : null;
    }



    private List<DimBranchGroup> fetchBranchesByBranchKey(Long clientKey, DimBranch branch) {
        return getJdbcTemplate().query(
                "SELECT * FROM dim_branch_group WHERE client_key=? AND branch_key=? AND end_date IS NULL",
                new Object[] {clientKey, branch.getId()},
                new DimBranchGroupRowMapper());
    }

    private List<DimBranchGroup> fetchBranchListByOriginId(Long clientKey, Branch branch) {
        return getJdbcTemplate().query(
                "SELECT * FROM dim_branch_group WHERE client_key=? AND origin_id=? AND branch_key IS NOT NULL AND end_date IS NULL",
                new Object[] {clientKey, branch.getId()},
                new DimBranchGroupRowMapper());
    }

    /**
     * Matches on parent_key alone through the base class fetchList.
     */
    private List<DimBranchGroup> fetchBranchGroupsByParentId(DimBranchGroup parent) {
        return fetchList(new String[] {"parent_key"}, new Object[] { parent.getId() }, new DimBranchGroupRowMapper());
    }

    /**
     * Compares the stored parent with the incoming parentId in three separate checks. All three
     * use the parent_key as read, since the row object is not modified here, and 0 stands for no
     * parent because of the row mapper.
     */
    private void updateIfParentChanged(DimBranchGroup dimBranchGroup, BranchGroup group) {
        if(dimBranchGroup.getParentKey() != null && dimBranchGroup.getParentKey() != 0) {
            //Something was here, now something else
            DimBranchGroup parent = fetch(new String[] {"id"}, new Object[] { dimBranchGroup.getParentKey()}, new DimBranchGroupRowMapper());
            if(parent == null) {
                log.warn("dim_branch_group row with id '{}' specified non-existent parent_key '{}'",
                        new Object[] {dimBranchGroup.getId(), dimBranchGroup.getParentKey()});
            } else if(group.getParentId() != null && parent.getOriginId() != group.getParentId()) {
                log.debug("dim_branch_group with id '{}' for client key '{}', parent changed.", new Object[] {dimBranchGroup.getId(), dimBranchGroup.getClientKey()});
                // fetchParentGroupId throws if the new parent has no open group row, leaving
                // parent_key unchanged.
                update(dimBranchGroup.getId(), "parent_key", fetchParentGroupId(dimBranchGroup.getClientKey(), group));
            }
        }

        if((dimBranchGroup.getParentKey() == null || dimBranchGroup.getParentKey() == 0) && group.getParentId() != null) {
            //Parent has changed from non-existent to something
            log.debug("dim_branch_group with id '{}' for client key '{}', parent added.", new Object[] {dimBranchGroup.getId(), dimBranchGroup.getClientKey()});
            Long parentId = fetchParentGroupId(dimBranchGroup.getClientKey(), group);
            update(dimBranchGroup.getId(), "parent_key", parentId);

        }

        if((dimBranchGroup.getParentKey() != null && dimBranchGroup.getParentKey() != 0) && group.getParentId() == null) {
            //Parent has changed from something to non-existent
            log.debug("dim_branch_group with id '{}' for client key '{}', parent removed.", new Object[] {dimBranchGroup.getId(), dimBranchGroup.getClientKey()});
            update(dimBranchGroup.getId(), "parent_key", null);

        }
    }


    /**
     * Ends every open branch row with this origin id, whatever its parent, and does nothing when
     * none exist.
     */
    public void deleteBranchByOriginId(Long clientKey, Branch branch) {
        List<DimBranchGroup> branches = fetchBranchListByOriginId(clientKey, branch);

        if(branches == null || branches.isEmpty()) {
            return;
        }

        for(DimBranchGroup dimBranch : branches) {
            end(dimBranch.getId());
        }

    }
}
