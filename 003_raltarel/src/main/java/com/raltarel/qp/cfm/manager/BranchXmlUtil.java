/*
 * Converts a branch entity into a JiqlBranchXml object: id, name, prefix, time zone id, enabled
 * flag, description and opening and closing hours. Hours become "hh:mm" strings, and branch
 * parameters become key/value SystemParameterXml entries.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BranchXmlUtil {

    public JiqlBranchXml getJiqlBranchXml(BranchJpa branchJpa) {
        JiqlBranchXml jiqlBranchXml = new JiqlBranchXml();
        jiqlBranchXml.setId(branchJpa.getId());
        jiqlBranchXml.setName(branchJpa.getName());
        jiqlBranchXml.setPrefix(branchJpa.getBranchPrefix());
        // Stores only the zone's ID string, taken from getID().
        jiqlBranchXml.setTimeZone(branchJpa.getTimeZone().getID());
        jiqlBranchXml.setEnabled(branchJpa.getEnabled());
        jiqlBranchXml.setDescription(branchJpa.getDescription());
        jiqlBranchXml.setOpeningHour(getShortFormatString(branchJpa.getOpeningHour()));
        jiqlBranchXml.setClosingHour(getShortFormatString(branchJpa.getClosingHour()));
        jiqlBranchXml.setParameters(createParameterMap(branchJpa.getBranchParameters()));
        return jiqlBranchXml;
    }

    /**
     * Time.toString() gives "hh:mm:ss", and the first five characters keep "hh:mm": 09:30:00
     * becomes "09:30". A null time stays null.
     */
    protected String getShortFormatString(Time time) {
        if (time == null) {
            return null;
        } else {
            return time.toString().substring(0, 5);
        }
    }

    /**
     * Output order follows the Set's iteration order.
     */
    private List<SystemParameterXml> createParameterMap(Set<BranchParameterValueJpa> branchParameters) {
        List<SystemParameterXml> jiqlParams = new ArrayList<SystemParameterXml>();
        for (BranchParameterValueJpa branchParameterValueJpa : branchParameters) {
            String key = branchParameterValueJpa.getBranchParameter().getParameterKey();
            // replaceAll treats its argument as a regex, so the dot matches any character and
            // every match is removed: "label.open" becomes "open".
            key = key.replaceAll("label.", "");
            jiqlParams.add(new SystemParameterXml(key, branchParameterValueJpa.getValue()));
        }
        return jiqlParams;
    }

}
