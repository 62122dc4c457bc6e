/*
 * Brings the stored mark types and marks of one branch in line with an incoming list of mark type
 * descriptions. saveMarkTypes first collects the ids of the branch's stored types. For each
 * description it then reuses or creates a type, syncs that type's marks the same way, and strikes
 * the type's id from the collection; ids still left are deleted with their marks. Both DAOs come
 * in through setters and must be set before any call.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlMarkXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlMarkTypeXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkDao;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeJpa;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkConfigurationManagerBean implements MarkConfigurationManager {
    private static final Logger log = LoggerFactory.getLogger(MarkConfigurationManagerBean.class);

    private MarkDao markDao;
    private MarkTypeDao markTypeDao;

    public void setMarkDao(MarkDao markDao) {
        this.markDao = markDao;
    }

    public void setMarkTypeDao(MarkTypeDao markTypeDao) {
        this.markTypeDao = markTypeDao;
    }

    @Override
    public void saveMarkTypes(BranchJpa branchJpa, List<JiqlMarkTypeXmlV2> jiqlMarkTypeXmls) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Start to save Marks");
        }
        // Starts as the id of every stored mark type of this branch. Each incoming type that matches
        // is removed, and what remains is deleted at the end.
        Set<Integer> oldSavedMarkIds = getMarkTypeIds(branchJpa);
        MarkTypeJpa savedMarkTypeJpa = null;
        // A null list leaves the set untouched, so every stored mark type of this branch becomes a
        // deletion candidate.
        if (jiqlMarkTypeXmls != null) {
            for (JiqlMarkTypeXmlV2 jiqlMarkTypeXml : jiqlMarkTypeXmls) {
                savedMarkTypeJpa = saveMarkType(branchJpa, jiqlMarkTypeXml);
                // A newly created type, or a reused type that belongs to another branch, has an id
                // outside the set, so only reused types of this branch are struck off.
                if (oldSavedMarkIds.contains(savedMarkTypeJpa.getId())) {
                    oldSavedMarkIds.remove(savedMarkTypeJpa.getId());
                }
            }
        }
        // Example: stored ids {3, 5, 7}; the incoming types reuse 3 and 7 and create 9, so only 5
        // is left and gets deleted together with its marks.
        deleteUnusedMarkTypes(oldSavedMarkIds);
    }

    @Override
    public void deleteMarksByBranch(Integer branchId) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Deleting marks for branch {}", branchId);
        }
        // Marks go first because each mark holds its mark type, as the MarkJpa constructor call in
        // saveMarks shows.
        markDao.deleteByBranch(branchId);
        markTypeDao.deleteByBranch(branchId);
    }

    /**
     * Deletes each type's marks before the type itself. An exception for one id is caught and
     * logged at debug level, so that type stays and the loop moves on to the next id.
     */
    protected void deleteUnusedMarkTypes(Set<Integer> markTypeIdsToDelete) {
        for (Integer markTypeId : markTypeIdsToDelete) {
            try {
                List<MarkJpa> marks = markDao.findByMarkType(markTypeId);
                if (marks != null) {
                    for (MarkJpa mark : marks) {
                        markDao.deleteById(mark.getId());
                    }
                }
                markTypeDao.deleteById(markTypeId);
            } catch (Exception e) {
                log.debug("Failed to delete mark type with id {}. The mark type is still referenced by some branch. The error is handled", markTypeId);
            }
        }
    }

    /**
     * Loads every stored mark type and keeps, in memory, the ids of those whose branch id equals
     * this branch's; types with no branch are skipped. branchJpa and its id must be non-null.
     */
    protected Set<Integer> getMarkTypeIds(BranchJpa branchJpa) throws QException {
        Set<Integer> markTypeIds = new HashSet<Integer>();
        List<MarkTypeJpa> savedMarkTypes = markTypeDao.getAll();
        if (savedMarkTypes != null) {
            for (MarkTypeJpa markType : savedMarkTypes) {
                if (markType.getBranch() != null && branchJpa.getId().equals(markType.getBranch().getId())) {
                    markTypeIds.add(markType.getId());
                }
            }
        }
        return markTypeIds;
    }

    /**
     * When a stored type is reused, the candidate built here is discarded, so the XML's
     * description and id are not written to that type; its marks are synced either way.
     */
    protected MarkTypeJpa saveMarkType(BranchJpa branchJpa, JiqlMarkTypeXmlV2 jiqlMarkTypeXml) throws QException {
        MarkTypeJpa newMarkTypeJpa = new MarkTypeJpa();
        newMarkTypeJpa.setName(jiqlMarkTypeXml.getName());
        newMarkTypeJpa.setDescription(jiqlMarkTypeXml.getDescription());
        newMarkTypeJpa.setOrigId(jiqlMarkTypeXml.getId());
        newMarkTypeJpa.setBranch(branchJpa);

        MarkTypeJpa savedMarkTypeJpa = checkIfMarkTypeExists(newMarkTypeJpa);
        if (savedMarkTypeJpa == null) {
            savedMarkTypeJpa = markTypeDao.create(newMarkTypeJpa);
        }
        saveMarks(branchJpa, jiqlMarkTypeXml.getMarks(), savedMarkTypeJpa);
        return savedMarkTypeJpa;
    }

    /**
     * Reuse needs exactly one stored type with this name: with none, or with two or more, null is
     * returned and the caller creates another type.
     */
    protected MarkTypeJpa checkIfMarkTypeExists(MarkTypeJpa newMarkTypeJpa) throws QException {
        List<MarkTypeJpa> markTypeJpaList = markTypeDao.findByName(newMarkTypeJpa.getName());
        if (markTypeJpaList != null && markTypeJpaList.size() == 1) {
            return markTypeJpaList.get(0);
        }
        return null;
    }

    /**
     * Works like saveMarkTypes one level down: the stored mark ids of this type are collected,
     * each XML mark is reused or created and struck off, and the rest are deleted. A null mark
     * list deletes every mark of the type.
     */
    protected void saveMarks(BranchJpa branchJpa, List<JiqlMarkXml> jiqlMarkXmls, MarkTypeJpa markTypeJpa) throws QException {
        MarkJpa savedMarkJpa;
        Set<Integer> oldSavedMarks = getMarkIdsByMarkType(markTypeJpa);
        if (jiqlMarkXmls != null) {
            for (JiqlMarkXml jiqlMarkXml : jiqlMarkXmls) {
                MarkJpa newMarkJpa = new MarkJpa(jiqlMarkXml.getOrigId(), jiqlMarkXml.getCode(), jiqlMarkXml.getName(), markTypeJpa, branchJpa);
                savedMarkJpa = checkIfMarkExists(newMarkJpa);
                if (savedMarkJpa == null) {
                    savedMarkJpa = markDao.create(newMarkJpa);
                }

                if (oldSavedMarks.contains(savedMarkJpa.getId())) {
                    oldSavedMarks.remove(savedMarkJpa.getId());
                }
            }
        }
        deleteUnusedMarks(oldSavedMarks);

    }

    protected void deleteUnusedMarks(Set<Integer> markIdsToDelete) throws QException {
        for (Integer markId : markIdsToDelete) {
            markDao.deleteById(markId);
        }
    }

    protected Set<Integer> getMarkIdsByMarkType(MarkTypeJpa markTypeJpa) throws QException {
        Set<Integer> markIds = new HashSet<Integer>();
        List<MarkJpa> savedMarks = markDao.findByMarkType(markTypeJpa.getId());
        if (savedMarks != null) {
            for (MarkJpa mark : savedMarks) {
                markIds.add(mark.getId());
            }
        }
        return markIds;
    }

    /**
     * Among stored marks with the same name, the first that MarkJpa.equals deems equal to the
     * candidate is reused; otherwise null is returned.
     */
    protected MarkJpa checkIfMarkExists(MarkJpa newMarkJpa) throws QException {
        List<MarkJpa> markJpaList = markDao.findByName(newMarkJpa.getName());
        if (markJpaList != null) {
            for (MarkJpa markJpa : markJpaList) {
                if (markJpa.equals(newMarkJpa)) {
                    return markJpa;
                }
            }
        }
        return null;
    }
}
