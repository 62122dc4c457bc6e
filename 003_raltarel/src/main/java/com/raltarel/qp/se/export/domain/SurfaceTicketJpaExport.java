/*
 * Serializable snapshot of a surface ticket for the export archive. The copy constructor takes the
 * ticket's plain fields, turns its resolution into an identifier string through
 * SurfaceExportImportHelper, and records its surface type's allowed device. @JsonIgnore on the
 * overridden accessors keeps the id, vertical message holders, surface type, screen size and
 * resolution entity out of the JSON.
 */
package com.raltarel.qp.se.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.se.SurfaceResolutionJpa;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.se.export.SurfaceExportImportHelper;

import java.util.List;

public class SurfaceTicketJpaExport extends SurfaceTicket {
  private Integer surfaceAllowedDevice;
  private String resolution;

  public SurfaceTicketJpaExport() {
    super();
  }

  /**
   * The source must have a surface type, because its allowed device is read without a null check.
   * The surface type is also set on this copy, but its ignored getter keeps it from being written.
   */
  public SurfaceTicketJpaExport(SurfaceTicket surfaceTicket) {
    this.setTicketLength(surfaceTicket.getTicketLength());
    this.setName(surfaceTicket.getName());
    this.setHtml(surfaceTicket.getHtml());
    this.setHasVerticalMessage(surfaceTicket.isHasVerticalMessage());
    this.setSurfaceType(surfaceTicket.getSurfaceType());
    this.setModifyTime(surfaceTicket.getModifyTime());
    this.setIdSequence(surfaceTicket.getIdSequence());

    resolution = new SurfaceExportImportHelper(null).getSurfaceResolutionIdentifier(surfaceTicket.getSurfaceResolution());
    surfaceAllowedDevice = surfaceTicket.getSurfaceType().getAllowedDevice();
  }

  /**
   * Hidden in both directions, so no database id is written or read.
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
   * Stands in for the hidden surface type in the JSON.
   */
  public Integer getSurfaceAllowedDevice() {
    return surfaceAllowedDevice;
  }

  public void setSurfaceAllowedDevice(Integer surfaceAllowedDevice) {
    this.surfaceAllowedDevice = surfaceAllowedDevice;
  }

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

  @JsonIgnore
  @Override
  public void setSurfaceResolution(SurfaceResolutionJpa surfaceResolution) {
    super.setSurfaceResolution(surfaceResolution);
  }

  @JsonIgnore
  @Override
  public SurfaceResolutionJpa getSurfaceResolution() {
    return super.getSurfaceResolution();
  }

  /**
   * Stands in for the hidden resolution entity. It is null on empty instances until
   * deserialization sets it.
   */
  public String getResolution() {
    return resolution;
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }
}
