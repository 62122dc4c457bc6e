/*
 * Copies every stored mark type and its marks into a branch's JiqlCfmXml, choosing the XML shape
 * from the queue agent's version string. Agent versions starting "2" or "3.0" get JiqlMarkTypeXml;
 * all others get JiqlMarkTypeXmlV2. Mark types with no marks are left out.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlMarkTypeXml;
import com.raltarel.qp.core.xml.qagent.JiqlMarkXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlMarkTypeXmlV2;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class MarkPublishManagerBean implements MarkPublishManager {

    /**
     * Despite its name, this is the mark type DAO; getAll returns mark types, each holding its
     * marks.
     */
    @EJB
    private MarkTypeDao markDao;

    @Override
    public void addMarks(JiqlCfmXml jiqlCfmXml, BranchJpa branchJpa) throws QException {
        // The agent version must be non-null, because startsWith is called on it for every mark
        // type.
        String agentVersion = branchJpa.getQueueAgent().getJiqlVersion();
        List<MarkTypeJpa> markTypeJpaList = markDao.getAll();

        if (markTypeJpaList != null) {
            for (MarkTypeJpa markTypeJpa : markTypeJpaList) {
                // Version routing example: "2.2.1" and "3.0.4" take the first branch, while
                // "3.1.0" takes the V2 branch.
                if (agentVersion.startsWith("2") || agentVersion.startsWith("3.0")) {
                    JiqlMarkTypeXml jiqlMarkTypeXml = getJiqlMarkTypeXml(jiqlCfmXml, agentVersion, markTypeJpa);
                    // The first branch skips mark types that have no marks.
                    if (jiqlMarkTypeXml.getMarks() != null && jiqlMarkTypeXml.getMarks().size() > 0) {
                        jiqlCfmXml.addMarkType(jiqlMarkTypeXml);
                    }
                } else {
                    JiqlMarkTypeXmlV2 jiqlMarkTypeXmlV2 = getJiqlMarkTypeXmlV2(jiqlCfmXml, agentVersion, markTypeJpa);
                    // The V2 branch applies the same rule: mark types with no marks are never
                    // added.
                    if (jiqlMarkTypeXmlV2.getMarks() != null && jiqlMarkTypeXmlV2.getMarks().size() > 0) {
                        jiqlCfmXml.addMarkType(jiqlMarkTypeXmlV2);
                    }
                }
            }
        }
    }

    /**
     * For agents starting "2.2", no id is set. Other agents on this path get the mark type name as
     * their id.
     */
    private JiqlMarkTypeXml getJiqlMarkTypeXml(JiqlCfmXml jiqlCfmXml, String agentVersion, MarkTypeJpa markTypeJpa) {
        JiqlMarkTypeXml jiqlMarkTypeXml = new JiqlMarkTypeXml();
        jiqlMarkTypeXml.setName(markTypeJpa.getName());
        jiqlMarkTypeXml.setDescription(markTypeJpa.getDescription());

        if (!agentVersion.startsWith("2.2")) {
            jiqlMarkTypeXml.setId(markTypeJpa.getName());
        }

        List<JiqlMarkXml> marks = getMarks(markTypeJpa);
        jiqlMarkTypeXml.addMarks(marks);
        return jiqlMarkTypeXml;
    }

    /**
     * Sets the id from the mark type's stored id rather than its name; this is the difference from
     * the older format.
     */
    private JiqlMarkTypeXmlV2 getJiqlMarkTypeXmlV2(JiqlCfmXml jiqlCfmXml, String agentVersion, MarkTypeJpa markTypeJpa) {
        JiqlMarkTypeXmlV2 jiqlMarkTypeXml = new JiqlMarkTypeXmlV2();
        jiqlMarkTypeXml.setName(markTypeJpa.getName());
        jiqlMarkTypeXml.setDescription(markTypeJpa.getDescription());

        jiqlMarkTypeXml.setId(markTypeJpa.getId());

        List<JiqlMarkXml> marks = getMarks(markTypeJpa);
        jiqlMarkTypeXml.addMarks(marks);
        return jiqlMarkTypeXml;
    }

    /**
     * Converts each MarkJpa into a JiqlMarkXml with its id as origId, plus its code and name. A
     * null mark collection gives an empty list, not null.
     */
    private List<JiqlMarkXml> getMarks(MarkTypeJpa markTypeJpa) {
        List<JiqlMarkXml> marks = new ArrayList<>();
        if (markTypeJpa.getMarks() != null) {
            for (MarkJpa markJpa : markTypeJpa.getMarks()) {
                JiqlMarkXml jiqlMarkXml = new JiqlMarkXml();
                jiqlMarkXml.setOrigId(markJpa.getId());
                jiqlMarkXml.setCode(markJpa.getCode());
                jiqlMarkXml.setName(markJpa.getName());
                marks.add(jiqlMarkXml);
            }
        }
        return marks;
    }
}
