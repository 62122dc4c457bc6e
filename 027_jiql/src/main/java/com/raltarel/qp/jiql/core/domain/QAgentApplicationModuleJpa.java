/*
 * JPA entity for the application_modules table, exposing each row through the ApplicationModule
 * interface. Enabled and distributed are stored as integer columns: the setters write 1 or 0, and
 * the getters treat any non-zero value as true. The many-to-one application field owns the link to
 * QAgentApplicationJpa, and a pre-remove callback clears it before the module is deleted.
 * Permissions are not read from storage; each call builds a fixed wildcard set.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.Permission;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PreRemove;
import javax.persistence.Table;

@Entity
@Table(name = "application_modules")
public class QAgentApplicationModuleJpa implements ApplicationModule {

    @Id
    @Column(name = "id", nullable = false, length = 25 )
    private String id;

    /**
     * Integer column read as a flag. setEnabled(true) stores 1, and isEnabled reports true for any
     * non-zero value, so a stored 2 also reads as enabled.
     */
    @Column(name = "enabled", nullable = false)
    private Integer enabled;

    @Column(name = "url")
    private String url;

    @Column(name = "view_index")
    private Integer viewIndex;

    @Column(name = "icon_url")
    private String iconUrl;

    @Column(name = "privilege_level")
    private Integer privilegeLevel;

    @Column(name = "is_distributed", nullable = false)
    private Integer distributed;

    /**
     * Owning side of the relation mapped by QAgentApplicationJpa.modules. With no JoinColumn
     * given, JPA's default join column name, application_id, applies.
     */
    @ManyToOne
    private QAgentApplicationJpa application;

    /**
     * Runs before the entity manager removes this module and nulls its parent reference. The
     * parent's modules set is not touched here.
     */
    @PreRemove
    public void preRemove() {
        setApplication(null);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setApplication(QAgentApplicationJpa application) {
        this.application = application;
    }

    /**
     * Null-safe: a module with no parent, including one after preRemove, yields null instead of
     * failing.
     */
    public String getApplicationId() {
        return application != null ? this.application.getId() : null;
    }

    public QAgentApplicationJpa getApplication() {
        return this.application;
    }

    public void setEnabled(Boolean enabled) {
        // Maps true to 1 and false to 0; a null argument cannot be unboxed.
        this.enabled = enabled ? 1 : 0 ;
    }

    @Override
    public Boolean isEnabled() {
        return this.enabled != 0;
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
        // Same non-zero rule as isEnabled, applied to the is_distributed integer column.
        return this.distributed != 0;
    }

    public void setDistributed(Boolean distributed) {
        this.distributed = distributed ? 1 : 0;
    }

    @Override
    public Integer getPrivilegeLevel() {
        return privilegeLevel;
    }

    public void setPrivilegeLevel(Integer privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    /**
     * Builds a new set on every call, so changes to a returned set never reach later calls. It
     * holds one anonymous permission whose id is "*" and whose level and module are null.
     */
    @Override
    public Set<Permission> getPermissions() {
        Set<Permission> permissions = new HashSet<>();
        permissions.add(new Permission() {
            @Override
            public String getId() {
                return "*";
            }

            @Override
            public Integer getPermissionLevel() {
                return null;
            }

            @Override
            public ApplicationModule getModule() {
                return null;
            }
        });
        return permissions;
    }
}
