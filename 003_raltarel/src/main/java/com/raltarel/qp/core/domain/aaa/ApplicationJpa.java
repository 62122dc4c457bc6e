/*
 * Maps an application to the applications table and copies any Application into a form that can be
 * persisted. The copy constructor turns each of the source's modules into an ApplicationModuleJpa
 * that points back at the new instance, so persisting the application cascades to those modules.
 * The enabled flag is held as an integer column and exposed as a Boolean, while the distributed
 * and branch flags stay Boolean.
 */
package com.raltarel.qp.core.domain.aaa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "applications")
public class ApplicationJpa implements Application, Serializable {
    @Id
    @Column(name = "id", nullable = false, length = 25)
    private String id;

    /**
     * Stored as 1 or 0, and new instances start enabled. isEnabled treats any nonzero value as
     * true.
     */
    @Column(name = "enabled", nullable = false)
    private Integer enabled = 1;

    @Column(name = "url")
    private String url;

    @Column(name = "is_distributed")
    private Boolean distributed = false;

    @Column(name = "branch_app")
    private Boolean branchApplication = false;

    @Column(name = "view_index")
    private Integer viewIndex;

    @Column(name = "icon_url")
    private String iconUrl;

    @Column(name = "version")
    private Integer version;

    /**
     * This is the inverse side of the link, so the module's application field decides the stored
     * reference; that is why the copy constructor sets it on every module. CascadeType.ALL carries
     * persist, merge and remove from the application to its modules.
     */
    @OneToMany(targetEntity = ApplicationModuleJpa.class, mappedBy = "application", cascade = CascadeType.ALL)
    private Set<ApplicationModule> modules;

    public ApplicationJpa() {
    }

    public ApplicationJpa(Application application) {
        this.id = application.getId();
        this.version = application.getVersion();
        this.enabled = application.isEnabled() ? 1 : 0;
        this.distributed = application.isDistributed();
        this.branchApplication = application.isBranchApplication();
        this.url = application.getUrl();
        this.iconUrl = application.getIconUrl();
        this.viewIndex = application.getViewIndex();

        // A null or empty module set leaves modules null rather than empty, so
        // getApplicationModules can return null. Example: a source with modules A and B yields two
        // new ApplicationModuleJpa copies, both referencing this instance.
        Set<ApplicationModule> applicationModules = application.getApplicationModules();
        if (applicationModules != null && applicationModules.size() > 0) {
            modules = new HashSet<ApplicationModule>(applicationModules.size());
            for (ApplicationModule applicationModule : applicationModules) {
                ApplicationModuleJpa module = new ApplicationModuleJpa(applicationModule);
                // Replaces whatever application the copy took from its source, so every copied
                // module belongs to this instance.
                module.setApplication(this);
                modules.add(module);
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Boolean isEnabled() {
        return enabled != 0;
    }

    public void setEnabled(Boolean enabled) {
        // The argument is unboxed, so callers must pass true or false rather than null; true
        // stores 1 and false stores 0.
        this.enabled = enabled ? 1 : 0;
    }

    @Override
    public Boolean isBranchApplication() {
        return branchApplication;
    }

    public void setBranchApplication(Boolean branchApplication) {
        this.branchApplication = branchApplication;
    }

    @Override
    public Boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public Set<ApplicationModule> getApplicationModules() {
        // Returns the set held by this entity, which is null when no modules were given at
        // construction or set since.
        return modules;
    }

    public void setModules(Set<ApplicationModule> modules) {
        this.modules = modules;
    }

    @Override
    public String toString() {
        return "ApplicationJpa{" +
                "id='" + id + '\'' +
                ", enabled=" + enabled +
                ", url='" + url + '\'' +
                ", distributed=" + distributed +
                ", branchApplication=" + branchApplication +
                ", viewIndex=" + viewIndex +
                ", iconUrl='" + iconUrl + '\'' +
                ", version=" + version +
                ", modules=" + modules +
                '}';
    }
}
