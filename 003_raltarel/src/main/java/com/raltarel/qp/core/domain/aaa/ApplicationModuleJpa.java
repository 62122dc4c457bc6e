/*
 * Maps an application module to the application_modules table, links it to its owning
 * ApplicationJpa and holds its PermissionJpa entries. The copy constructor turns any
 * ApplicationModule into this entity. It reuses or builds the application reference and copies
 * each permission with a back-link to the new module. Equality and hashing rest on the id alone,
 * so hash sets of modules merge entries that share an id.
 */
package com.raltarel.qp.core.domain.aaa;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PreRemove;
import javax.persistence.Table;

@Entity
@Table(name = "application_modules")
public class ApplicationModuleJpa implements ApplicationModule, Serializable {
    @Id
    @Column(name = "id", nullable = false, length = 25)
    private String id;

    @Column(name = "enabled", nullable = false)
    private Integer enabled = 1;

    @Column(name = "url")
    private String url;

    /**
     * Must be set before persisting, since the column rejects null; the copy constructor takes it
     * unchanged from the source.
     */
    @Column(name = "view_index", nullable = false)
    private Integer viewIndex;

    @Column(name = "icon_url")
    private String iconUrl;

    @Column(name = "privilege_level")
    private Integer privilegeLevel;

    /**
     * Held as 1 or 0 because the module DAO's queries compare it against those literals. New
     * modules start distributed, unlike new applications.
     */
    @Column(name = "is_distributed", nullable = false)
    private Integer distributed = 1;

    /**
     * This is the owning side of the application link, so this field sets the stored reference and
     * ApplicationJpa.modules only mirrors it.
     */
    @ManyToOne(targetEntity = ApplicationJpa.class)
    private Application application;

    /**
     * This is the inverse side, keyed by PermissionJpa.module. Cascading ALL means that persisting
     * or removing the module does the same to its permissions.
     */
    @OneToMany(targetEntity = PermissionJpa.class, mappedBy = "module", cascade = CascadeType.ALL)
    private Set<Permission> permissions;

    /**
     * Runs before the entity manager removes this module and clears its application reference
     * first.
     */
    @PreRemove
    public void preRemove() {
        setApplication(null);
    }

    public ApplicationModuleJpa() {
    }

    public ApplicationModuleJpa(ApplicationModule applicationModule) {
        this.id = applicationModule.getId();
        this.privilegeLevel = applicationModule.getPrivilegeLevel();
        this.distributed = applicationModule.isDistributed() ? 1 : 0;
        this.url = applicationModule.getUrl();
        this.iconUrl = applicationModule.getIconUrl();
        this.enabled = applicationModule.isEnabled() ? 1 : 0;
        this.viewIndex = applicationModule.getViewIndex();
        // A source that is already an entity shares its application object. Otherwise an
        // ApplicationJpa carrying only the source's application id is built, so getApplicationId
        // still answers. A source with neither leaves application null.
        if (applicationModule instanceof ApplicationModuleJpa) {
            application = ((ApplicationModuleJpa) applicationModule).getApplication();
        } else if (applicationModule.getApplicationId() != null) {
            ApplicationJpa shallow = new ApplicationJpa();
            shallow.setId(applicationModule.getApplicationId());
            this.application = shallow;
        }

        // A null permission set leaves permissions null. Each copy takes this instance as its
        // module.
        if (applicationModule.getPermissions() != null) {
            Set<Permission> permissions = new HashSet<Permission>();
            for (Permission permission : applicationModule.getPermissions()) {
                PermissionJpa permissionJpa = new PermissionJpa();
                // Only the id and the permission level are copied into each new PermissionJpa.
                permissionJpa.setId(permission.getId());
                permissionJpa.setPermissionLevel(permission.getPermissionLevel());
                permissionJpa.setModule(this);
                permissions.add(permissionJpa);
            }
            this.permissions = permissions;
        }

    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    @Override
    public String getApplicationId() {
        // Reads through the linked application, so a module with no application reports null
        // instead of failing.
        return application != null ? application.getId() : null;
    }

    public Application getApplication() {
        return application;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled ? 1 : 0;
    }

    @Override
    public Boolean isEnabled() {
        return enabled != 0;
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
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public Boolean isDistributed() {
        return distributed != 0;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed ? 1 : 0;
    }

    @Override
    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public Integer getPrivilegeLevel() {
        return privilegeLevel;
    }

    public void setPrivilegeLevel(Integer privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationModuleJpa)) return false;

        ApplicationModuleJpa that = (ApplicationModuleJpa) o;

        // Compares ids only, so two copies of the same stored module are equal even when other
        // fields differ. The id must be non-null because it is dereferenced.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id, so changing the id while the module is in a HashSet
        // leaves it in the wrong bucket.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ApplicationModuleJpa{" +
                "id='" + id + '\'' +
                ", enabled=" + enabled +
                ", url='" + url + '\'' +
                ", viewIndex=" + viewIndex +
                ", iconUrl='" + iconUrl + '\'' +
                ", privilegeLevel=" + privilegeLevel +
                ", distributed=" + distributed +
                ", application=" + application +
                ", permissions=" + permissions +
                '}';
    }
}
