/*
 * Exports a mark type by copying its id, description, name, useCode, visible flag and type. Only
 * the marks list is hidden: its getter returns null and its setter drops input, so a type is
 * exported without its marks.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;

import java.util.List;

public class MarkTypeJpaExport extends MarkTypeJpa {
  
  public MarkTypeJpaExport() {
    super();
  }
  
  public MarkTypeJpaExport(MarkTypeJpa markType) {
    super();
    
    super.setId(markType.getId());
    super.setDescription(markType.getDescription());
    super.setName(markType.getName());
    super.setUseCode(markType.getUseCode());
    super.setVisible(markType.getVisible());
    super.setType(markType.getType());
  }
  
  @JsonIgnore
  @Override
  public List<MarkJpa> getMarks() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setMarks(List<MarkJpa> marks) {
  }
  
}
