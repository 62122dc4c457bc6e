/*
 * Serializable form of a surface type for the export archive. The copy constructor copies the
 * allowed group, the multi-page flag and the allowed device. It reduces linked component templates
 * to their TemplateType values and linked resolutions to width-by-height strings.
 * SurfaceTypeExportManagerBean reads these two sets back on import to find the matching stored
 * records. The @JsonIgnore overrides keep the id, the entity sets and the screen size out of the
 * JSON.
 */
package com.raltarel.qp.se.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.se.SurfaceComponentTemplate;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TemplateType;

import java.util.HashSet;
import java.util.Set;

public class SurfaceTypeJpaExport extends SurfaceType {
  /**
   * A HashSet of types, so two templates with the same type are written once.
   */
  private Set<TemplateType> allowedComponentTemplateTypes;
  /**
   * Strings of the form WIDTHxHEIGHT, which the import side splits on "x".
   */
  private Set<String> definedResolutions;

  public SurfaceTypeJpaExport() {
    super();
  }

  /**
   * Screen width and height are not copied here. Both source sets must be non-null, because each
   * is iterated without a check.
   */
  public SurfaceTypeJpaExport(SurfaceType surfaceType) {
    this.setAllowedSurfaceGroup(surfaceType.getAllowedSurfaceGroup());
    this.setMultiPage(surfaceType.getMultiPage());
    this.setAllowedDevice(surfaceType.getAllowedDevice());

    setUpAllowedComponentTemplateTypes(surfaceType.getAllowedComponents());
    setUpSurfaceResolutions(surfaceType.getSurfaceResolutions());
  }

  private void setUpAllowedComponentTemplateTypes(Set<SurfaceComponentTemplate> allowedComponents) {
    allowedComponentTemplateTypes = new HashSet<>();
    for (SurfaceComponentTemplate allowedComponentItem : allowedComponents) {
      allowedComponentTemplateTypes.add(allowedComponentItem.getType());
    }
  }

  private void setUpSurfaceResolutions(Set<SurfaceResolutionJpa> surfaceResolutions) {
    definedResolutions = new HashSet<String>();
    for (SurfaceResolutionJpa definedResolution : surfaceResolutions) {
      // A resolution of 1024 by 768 becomes "1024x768"; equal strings from different records merge
      // in the set.
      definedResolutions.add(definedResolution.getScreenWidth() + "x" + definedResolution.getScreenHeight());
    }
  }

  public Set<TemplateType> getAllowedComponentTemplateTypes() {
    return allowedComponentTemplateTypes;
  }

  public void setAllowedComponentTemplateTypes(Set<TemplateType> allowedComponentTemplateTypes) {
    this.allowedComponentTemplateTypes = allowedComponentTemplateTypes;
  }

  public Set<String> getDefinedResolutions() {
    return definedResolutions;
  }

  public void setDefinedResolutions(Set<String> definedResolutions) {
    this.definedResolutions = definedResolutions;
  }

  /**
   * Hidden in both directions, so the database id is neither written nor read.
   */
  @JsonIgnore
  @Override
  public Long getId() {
    return super.getId();
  }

  @JsonIgnore
  @Override
  public void setId(Long id) {
    super.setId(id);
  }

  @JsonIgnore
  @Override
  public Set<SurfaceComponentTemplate> getAllowedComponents() {
    return super.getAllowedComponents();
  }

  @JsonIgnore
  @Override
  public void setAllowedComponents(Set<SurfaceComponentTemplate> allowedComponents) {
    super.setAllowedComponents(allowedComponents);
  }

  @JsonIgnore
  @Override
  public Boolean widgetsAllowed() {
    return super.widgetsAllowed();
  }

  @JsonIgnore
  @Override
  public Set<SurfaceResolutionJpa> getSurfaceResolutions() {
    return super.getSurfaceResolutions();
  }

  @JsonIgnore
  @Override
  public void setSurfaceResolutions(Set<SurfaceResolutionJpa> surfaceResolutions) {
    super.setSurfaceResolutions(surfaceResolutions);
  }

  /**
   * The screen size is hidden in both directions, so it is neither written to nor read from the
   * archive.
   */
  @JsonIgnore
  @Override
  public Integer getScreenWidth() {
    return super.getScreenWidth();
  }

  @JsonIgnore
  @Override
  public void setScreenWidth(Integer value) {
    super.setScreenWidth(value);
  }

  @JsonIgnore
  @Override
  public Integer getScreenHeight() {
    return super.getScreenHeight();
  }

  @JsonIgnore
  @Override
  public void setScreenHeight(Integer value) {
    super.setScreenHeight(value);
  }
}
