/*
 * GWT-serializable record that ties an LDAP group name to one kind of target (role, branch or
 * branch group) through a mapped id, plus a deletion flag. The nested enum pairs each kind with a
 * label key and a fixed index, and converts between kinds and label keys.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

public class LDAPGroupUI implements IsSerializable {
    /**
     * Bean Validation treats a null name as valid; only a non-null name shorter than 1 or longer
     * than 100 characters fails, reported with this message key.
     */
    @Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
    private String          name;
    private LDAPMapType     type;
    private Integer         mappedId;
    private boolean         deleted;
    
    public enum LDAPMapType {
        /**
         * The indexes 0, 1 and 2 equal each constant's position in values(), and so its position
         * in the list from getLabels().
         */
        ROLE("label.role", 0), BRANCH("label.branch", 1), BRANCH_GROUP("label.branchGroup", 2);

        private final String label;
        private int index;


        LDAPMapType(String label, int index) {
            this.label = label;
            this.index = index;
        }

        public static List<String> getLabels() {
            List<String> labels = new ArrayList<String>();
            for (LDAPMapType type : LDAPMapType.values()) {
                labels.add(type.label);
            }
            return labels;
        }

        public String getLabel() {
            return label;
        }
        
        public int getIndex() {
            return index;
        }

        /**
         * Get the enum from its label
         * @param label
         * @return the LDAPMapType or null
         */
        public static LDAPMapType getType(String label) {
            // Linear scan over the three constants; a null label throws NullPointerException from
            // equals.
            for(LDAPMapType type : LDAPMapType.values()) {
                if(label.equals(type.getLabel())){
                    return type;
                }
            }
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LDAPMapType getType() {
        return type;
    }

    public void setType(LDAPMapType type) {
        this.type = type;
    }

    public Integer getMappedId() {
        return mappedId;
    }

    public void setMappedId(Integer mappedId) {
        this.mappedId = mappedId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * One-way soft delete: no method clears the flag again.
     */
    public void delete() {
        this.deleted = true;
    }

}
