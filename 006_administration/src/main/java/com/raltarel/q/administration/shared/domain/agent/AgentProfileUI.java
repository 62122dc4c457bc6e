/*
 * Agent profile row for the GWT client, with deletable state inherited from IsDeletableUI. Id,
 * name, folder and two flags are set through setters.
 */
package com.raltarel.q.administration.shared.domain.agent;

import com.raltarel.qp.common.shared.domain.IsDeletableUI;

/**
 * An agent profile: a named media folder and whether its content is valid and in use.
 */
public class AgentProfileUI extends IsDeletableUI {

    private Integer id;
    private String name;
    private String folderName;
    /**
     * valid and used are separate flags set from outside; the class never derives either from
     * folderName or from the other.
     */
    private boolean valid;
    private boolean used;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
