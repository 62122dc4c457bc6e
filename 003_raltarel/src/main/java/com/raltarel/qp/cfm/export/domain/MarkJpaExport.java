/*
 * Exports a mark with its code and name copied and its mark type reduced to markTypeId. The id and
 * mark type accessors are @JsonIgnore, return null and drop writes, so the type travels only as
 * its id.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;

public class MarkJpaExport extends MarkJpa {
  
  private Integer markTypeId;
  
  public MarkJpaExport() {
    super();
  }
  
  public MarkJpaExport(MarkJpa mark) {
    super();
    super.setCode(mark.getCode());
    super.setName(mark.getName());
    // The source must have a mark type; it is dereferenced without a null check.
    this.markTypeId = mark.getMarkType().getId();
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setId(Integer id) {
  }
  
  @JsonIgnore
  @Override
  public MarkTypeJpa getMarkType() {
    return null;
  }
  
  @JsonIgnore
  @Override
  public void setMarkType(MarkTypeJpa markType) {
  }
  
  public Integer getMarkTypeId() {
    return markTypeId;
  }
  
  public void setMarkTypeId(Integer markTypeId) {
    this.markTypeId = markTypeId;
  }
  
}
