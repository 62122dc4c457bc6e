/*
 * Declares audit storage on top of the generic Dao: lookup by entity type and id, two searches by
 * operation and time, and removal of one appointment's audit trail.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Audit;
import com.raltarel.qp.calendar.model.AuditEntity;
import com.raltarel.qp.calendar.model.AuditOperation;

import java.util.List;

public interface AuditDao extends Dao<Audit> {
  public List<Audit> getAuditEventsForEntity(AuditEntity entityType, Long id) throws CalException;

  Audit create(Audit audit) throws CalException;

  Audit update(Audit audit) throws CalException;

  void delete(Audit audit) throws CalException;

  public List<Audit> searchForAuditEvents(
      AuditEntity entityType, AuditOperation auditOperation, String startTime);

  void deleteAuditInformationForAppointment(Long appointmentId) throws CalException;

  /**
   * Filters by operation, time range and branch, and returns at most maxResults rows.
   */
  List<Audit> searchForAuditEvents(
      AuditOperation auditOperation,
      String fromTime,
      String toTime,
      Long branchId,
      Integer maxResults);
}
