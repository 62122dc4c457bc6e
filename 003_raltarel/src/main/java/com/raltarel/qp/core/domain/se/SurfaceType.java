/*
 * Maps the shared SurfaceType description (surface group, screen size, multi-page flag, device
 * code) to the surface_type table by overriding its getters only to attach column mappings. It
 * adds two eagerly fetched many-to-many links: the component templates a surface of this type may
 * hold, and the screen resolutions it allows. Because the mapping annotations sit on getters, JPA
 * reads the entity through these getters. widgetsAllowed derives a flag from the loaded template
 * set, and @JsonIgnore keeps that flag out of JSON output.
 */
package com.raltarel.qp.core.domain.se;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.api.connectors.dto.SurfaceGroup;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Describes surface types (surface group, resolutions, allowed device type)
 *
 */
@Entity
@Table(name = "surface_type")
public class SurfaceType extends com.raltarel.qp.core.api.se.SurfaceType implements Serializable {

    private static final long serialVersionUID = -4719601227987184254L;
    private Set<SurfaceComponentTemplate> allowedComponents;
    private Set<SurfaceResolutionJpa> surfaceResolutions;

    /**
     * @see com.raltarel.qp.core.api.se.SurfaceType#getId()
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name",
            valueColumnName = "id_val", pkColumnValue = "surface_type", allocationSize = 50)
    public Long getId() {
        return super.getId();
    }

    /**
     * @see com.raltarel.qp.core.api.se.SurfaceType#getAllowedSurfaceGroup()
     */
    @Override
    @Column(name = "allowed_surface_group", nullable = false)
    public SurfaceGroup getAllowedSurfaceGroup() {
        return super.getAllowedSurfaceGroup();
    }

    /**
     * @see com.raltarel.qp.core.api.se.SurfaceType#getScreenWidth()
     */
    @Override
    @Column(name = "screen_width", nullable = true)
    public Integer getScreenWidth() {
        // Width and height may be null in the database, so callers must allow for a type without a
        // fixed screen size.
        return super.getScreenWidth();
    }

    /**
     * @see com.raltarel.qp.core.api.se.SurfaceType#getScreenHeight()
     */
    @Override
    @Column(name = "screen_height", nullable = true)
    public Integer getScreenHeight() {
        return super.getScreenHeight();
    }

    @Override
    @Column(name = "multi_page", nullable = false)
    public Boolean getMultiPage() {
        // multi_page is non-nullable, so a persisted type must carry an explicit true or false.
        return super.getMultiPage();
    }

    /**
     * @see com.raltarel.qp.core.api.se.SurfaceType#getAllowedDevice()
     */
    @Override
    @Column(name = "allowed_device", nullable = false, unique = true)
    public Integer getAllowedDevice() {
        // allowed_device is unique, so at most one surface type exists per device code;
        // findByAllowedDevice in the DAO relies on this to return a single row.
        return super.getAllowedDevice();
    }

    /**
     * Get allowed components.
     *
     * @return set of components
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "surface_templ_allow_rel",
            joinColumns =
                    @JoinColumn(name = "surface_id", referencedColumnName = "id"),
            inverseJoinColumns =
                    @JoinColumn(name = "templ_id", referencedColumnName = "id"))
    public Set<SurfaceComponentTemplate> getAllowedComponents() {
        // Loaded eagerly through surface_templ_allow_rel, so widgetsAllowed can iterate the set
        // after the entity leaves the persistence context.
        return allowedComponents;
    }

    /**
     * @see #getAllowedComponents()
     *
     * @param allowedComponents
     */
    public void setAllowedComponents(Set<SurfaceComponentTemplate> allowedComponents) {
        this.allowedComponents = allowedComponents;
    }

    /**
     * Eager fetch through surface_type_surface_res means the set is already filled when the
     * manager bean reads, adds to or removes from it after a DAO lookup.
     */
    @ManyToMany(targetEntity = SurfaceResolutionJpa.class, fetch = FetchType.EAGER)
    @JoinTable(name = "surface_type_surface_res", 
               joinColumns = @JoinColumn(name = "surface_type_id"),
               inverseJoinColumns = @JoinColumn(name = "surface_resolution_id"))
    public Set<SurfaceResolutionJpa> getSurfaceResolutions() {
        return surfaceResolutions;
    }

    public void setSurfaceResolutions(Set<SurfaceResolutionJpa> surfaceResolutions) {
        this.surfaceResolutions = surfaceResolutions;
    }
    
    @JsonIgnore
    public Boolean widgetsAllowed(){
        
        // A null or empty template set means no widgets are allowed.
        if ( allowedComponents == null || allowedComponents.size() == 0) return false; 
        
        for ( SurfaceComponentTemplate tpl : allowedComponents ) {
            // Templates without a type are skipped and never count as widgets.
            if ( tpl.getType() == null ) continue;
            // Stops at the first WIDGET template; a set whose only typed template is a widget
            // yields true, while a set with no WIDGET template falls through to false.
            if ( tpl.getType() == TemplateType.WIDGET ) return true; 
        }
        return false;
    }

}
