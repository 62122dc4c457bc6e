/*
 * Serializable copy of a widget attribute for the export archive. The constructor copies seven
 * plain fields, while the id getter and the surface application accessors are hidden from the
 * JSON.
 */
package com.raltarel.qp.se.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;

public class TSAWidgetAttributeJpaExport extends TSAWidgetAttribute {

  public TSAWidgetAttributeJpaExport() {
    super();
  }

  public TSAWidgetAttributeJpaExport(TSAWidgetAttribute widgetAttribute) {
    setName(widgetAttribute.getName());
    setKey(widgetAttribute.getKey());
    setType(widgetAttribute.getType());
    setDescription(widgetAttribute.getDescription());
    setValue(widgetAttribute.getValue());
    setWidgetIdentifier(widgetAttribute.getWidgetIdentifier());
    setWidgetComponentId(widgetAttribute.getWidgetComponentId());
  }

  @JsonIgnore
  @Override
  public Integer getId() {
    return super.getId();
  }

  @Override
  public void setId(Integer id) {
    super.setId(id);
  }

  /**
   * Hiding the back-reference to the owning application keeps it out of the nested widget JSON
   * inside SurfaceApplicationJpaExport.
   */
  @JsonIgnore
  @Override
  public SurfaceApplication getSurfaceApplication() {
    return super.getSurfaceApplication();
  }

  @JsonIgnore
  @Override
  public void setSurfaceApplication(SurfaceApplication surfaceApplication) {
    super.setSurfaceApplication(surfaceApplication);
  }
}
