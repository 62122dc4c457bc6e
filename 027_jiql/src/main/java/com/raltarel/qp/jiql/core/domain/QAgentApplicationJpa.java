/*
 * JPA entity for rows of the applications table, keyed by a string id of at most 25 characters and
 * carrying flags, display data and a version number. Its modules live in
 * QAgentApplicationModuleJpa rows that point back here through their application field, and
 * cascading makes persist, merge and remove of an application reach those modules. Field
 * initialisers give new instances enabled true, distributed false, branchApplication false and
 * viewIndex 0 until a setter or a load from the database overwrites them.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "applications")
public class QAgentApplicationJpa {

    /**
     * The primary key is assigned by callers through setId, as no generation strategy is declared.
     */
    @Id
    @Column(name = "id", nullable = false, length = 25 )
    private String id;

    @Column(name = "enabled", nullable = false)
    private Boolean enabled = true;

    @Column(name = "is_distributed")
    private Boolean distributed = false;

    @Column(name = "branch_app")
    private Boolean branchApplication = false;

    @Column(name = "url")
    private String url;

    @Column(name = "view_index")
    private Integer viewIndex = 0;

    @Column(name = "icon_url")
    private String iconUrl;

    @Column(name = "version")
    private Integer version;

    /**
     * Declared with the ApplicationModule interface type, so targetEntity is what tells JPA which
     * concrete entity to load. Because of mappedBy the module side owns the link: adding a module
     * to this set without calling setApplication on it does not store the relation.
     */
    @OneToMany(
            targetEntity = QAgentApplicationModuleJpa.class,
            cascade = { CascadeType.ALL },
            mappedBy = "application"
    )
    private Set<ApplicationModule> modules;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the Boolean wrapper as stored, so the getter follows the is-prefix while keeping the
     * boxed type.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    public Boolean isBranchApplication() {
        return branchApplication;
    }

    public void setBranchApplication(Boolean branchApplication) {
        this.branchApplication = branchApplication;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns the mapped set itself, so callers changing it change the entity's relation.
     */
    public Set<ApplicationModule> getApplicationModules() {
        return modules;
    }

    public void setApplicationModules(Set<ApplicationModule> modules) {
        this.modules = modules;
    }

    @Override
    public String toString() {
        // Appends modules with their own toString, and QAgentApplicationModuleJpa defines none, so
        // each module prints as its class name and hash.
        return "QAgentApplicationJpa{" +
                "id='" + id + '\'' +
                ", enabled=" + enabled +
                ", distributed=" + distributed +
                ", branchApplication=" + branchApplication +
                ", url='" + url + '\'' +
                ", viewIndex=" + viewIndex +
                ", iconUrl='" + iconUrl + '\'' +
                ", version=" + version +
                ", modules=" + modules +
                '}';
    }

}
