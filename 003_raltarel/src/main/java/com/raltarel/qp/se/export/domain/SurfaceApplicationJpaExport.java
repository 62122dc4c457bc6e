/*
 * Serializable snapshot of a surface application for the export archive. The copy constructor
 * takes the entity's plain fields and swaps each linked entity for a portable key. The branch
 * profile becomes its name and the surface type becomes its allowed device. The resolution becomes
 * an identifier string built by SurfaceExportImportHelper, and widget attributes become
 * TSAWidgetAttributeJpaExport copies. The overridden accessors marked @JsonIgnore keep the id, the
 * linked entities and the screen size out of the JSON, so only keys and plain fields cross the
 * archive.
 */
package com.raltarel.qp.se.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.se.export.SurfaceExportImportHelper;

import java.util.ArrayList;
import java.util.List;

public class SurfaceApplicationJpaExport extends SurfaceApplication {
  /**
   * Null when the source has no branch profile.
   */
  private String branchProfileName;
  /**
   * Identifier produced by SurfaceExportImportHelper for the source resolution. It stays null on
   * instances from the no-argument constructor until a setter fills it.
   */
  private String resolution = null;
  /**
   * Allowed device copied from the source's surface type, standing in for the hidden surface type
   * itself.
   */
  private Integer surfaceAllowedDevice;
  private List<TSAWidgetAttributeJpaExport> exportWidgetAttributes;

  /**
   * Empty instance for Jackson, which fills it through the public setters; every added field
   * starts null, including exportWidgetAttributes.
   */
  public SurfaceApplicationJpaExport() {
    super();
  }

  /**
   * The source must have a surface type, because its allowed device is read without a null check.
   * The id and the vertical message holders are not copied.
   */
  public SurfaceApplicationJpaExport(SurfaceApplication surfaceApplication) {
    this.setName(surfaceApplication.getName());
    this.setHtml(surfaceApplication.getHtml());
    this.setHasVerticalMessage(surfaceApplication.isHasVerticalMessage());
    this.setModifyTime(surfaceApplication.getModifyTime());
    this.setIdSequence(surfaceApplication.getIdSequence());
    this.setSurfaceAllowedDevice(surfaceApplication.getSurfaceType().getAllowedDevice());
    setSurfaceProfileName(surfaceApplication);
    this.setCallpageEnabled(surfaceApplication.getCallpageEnabled());
    this.setChannelplayerEnabled(surfaceApplication.getChannelplayerEnabled());
    this.setTimeBeforeRestart(surfaceApplication.getTimeBeforeRestart());
    setupExportWidgetAttributes(surfaceApplication.getWidgetAttributes());

    resolution = new SurfaceExportImportHelper(null).getSurfaceResolutionIdentifier(surfaceApplication.getSurfaceResolution());
  }

  /**
   * Always leaves a non-null list, which is empty when the source has no widget attributes.
   */
  private void setupExportWidgetAttributes(List<TSAWidgetAttribute> widgetAttributes) {
    exportWidgetAttributes = new ArrayList<TSAWidgetAttributeJpaExport>();
    if (widgetAttributes != null) {
      for (TSAWidgetAttribute widgetAttributeItem : widgetAttributes) {
        TSAWidgetAttributeJpaExport exportWidgetAttribute = new TSAWidgetAttributeJpaExport(widgetAttributeItem);
        exportWidgetAttributes.add(exportWidgetAttribute);
      }
    }
  }

  /**
   * Sets the name only when a profile exists; otherwise the field keeps its null default.
   */
  private void setSurfaceProfileName(SurfaceApplication surfaceApplication) {
    BranchProfileJpa branchProfile = surfaceApplication.getBranchProfile();
    if (branchProfile != null) {
      branchProfileName = branchProfile.getName();
    }
  }

  public Integer getSurfaceAllowedDevice() {
    return surfaceAllowedDevice;
  }

  public void setSurfaceAllowedDevice(Integer surfaceAllowedDevice) {
    this.surfaceAllowedDevice = surfaceAllowedDevice;
  }

  public String getBranchProfileName() {
    return branchProfileName;
  }

  public void setBranchProfileName(String branchProfileName) {
    this.branchProfileName = branchProfileName;
  }

  public String getResolution() {
    return resolution;
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }

  /**
   * The getter and setter are both ignored, so the database id is neither written to nor read from
   * the JSON.
   */
  @JsonIgnore
  @Override
  public Integer getId() {
    return super.getId();
  }

  @JsonIgnore
  @Override
  public void setId(Integer id) {
    super.setId(id);
  }

  @JsonIgnore
  @Override
  public List<VerticalMessageDataHolder> getVerticalMessageDataHolders() {
    return super.getVerticalMessageDataHolders();
  }

  @JsonIgnore
  @Override
  public void setVerticalMessageDataHolders(List<VerticalMessageDataHolder> verticalMessageDataHolders) {
    super.setVerticalMessageDataHolders(verticalMessageDataHolders);
  }

  /**
   * The surface type travels only as surfaceAllowedDevice.
   */
  @JsonIgnore
  @Override
  public SurfaceType getSurfaceType() {
    return super.getSurfaceType();
  }

  @JsonIgnore
  @Override
  public void setSurfaceType(SurfaceType surfaceType) {
    super.setSurfaceType(surfaceType);
  }

  /**
   * The screen size getters are hidden, so no size is written apart from the resolution
   * identifier.
   */
  @JsonIgnore
  @Override
  public Integer getScreenWidth() {
    return super.getScreenWidth();
  }

  @JsonIgnore
  @Override
  public Integer getScreenHeight() {
    return super.getScreenHeight();
  }

  /**
   * The branch profile travels only as branchProfileName.
   */
  @JsonIgnore
  @Override
  public BranchProfileJpa getBranchProfile() {
    return super.getBranchProfile();
  }

  @JsonIgnore
  @Override
  public void setBranchProfile(BranchProfileJpa branchProfile) {
    super.setBranchProfile(branchProfile);
  }

  /**
   * The entity widget list is hidden in favour of exportWidgetAttributes.
   */
  @JsonIgnore
  @Override
  public List<TSAWidgetAttribute> getWidgetAttributes() {
    return super.getWidgetAttributes();
  }

  @JsonIgnore
  @Override
  public void setWidgetAttributes(List<TSAWidgetAttribute> widgetAttributes) {
    super.setWidgetAttributes(widgetAttributes);
  }

  /**
   * The resolution entity is hidden; the resolution string stands in for it.
   */
  @JsonIgnore
  @Override
  public SurfaceResolutionJpa getSurfaceResolution() {
    return super.getSurfaceResolution();
  }

  @JsonIgnore
  @Override
  public void setSurfaceResolution(SurfaceResolutionJpa surfaceResolution) {
    super.setSurfaceResolution(surfaceResolution);
  }

  /**
   * Property under which the widget attribute copies appear in the JSON.
   */
  public List<TSAWidgetAttributeJpaExport> getExportWidgetAttributes() {
    return exportWidgetAttributes;
  }

  public void setExportWidgetAttributes(List<TSAWidgetAttributeJpaExport> widgetAttributes) {
    exportWidgetAttributes = widgetAttributes;
  }
}
