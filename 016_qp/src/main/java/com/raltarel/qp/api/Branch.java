/*
 * Branch contract in which id, name, description and time zone must be implemented, while the
 * prefix, agent and profile ids are optional defaults.
 */
package com.raltarel.qp.api;

import java.util.TimeZone;

public interface Branch {

    Integer getId();

    void setId(Integer id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    TimeZone getTimeZone();

    void setTimeZone(TimeZone timeZone);

    /*
     * The prefix, agent and profiles are held by the central server's branches. A branch that
     * holds none of them, as the queue agent's, answers null and refuses a value.
     */

    default String getBranchPrefix() {
        return null;
    }

    default void setBranchPrefix(String branchPrefix) {
        // An implementation that holds these values must override both the getter and the setter,
        // because overriding only the getter leaves the setter throwing.
        throw new UnsupportedOperationException("setBranchPrefix");
    }

    default String getAgentId() {
        return null;
    }

    default void setAgentId(String agentId) {
        throw new UnsupportedOperationException("setAgentId");
    }

    default Integer getBranchProfileId() {
        return null;
    }

    default void setBranchProfileId(Integer branchProfileId) {
        throw new UnsupportedOperationException("setBranchProfileId");
    }

    default Integer getEquipmentProfileId() {
        return null;
    }

    default void setEquipmentProfileId(Integer equipmentProfileId) {
        throw new UnsupportedOperationException("setEquipmentProfileId");
    }
}
