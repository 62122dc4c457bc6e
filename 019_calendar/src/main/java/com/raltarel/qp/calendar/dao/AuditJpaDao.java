/*
 * Reads, searches and deletes audit records with JPQL through the generic JPA DAO. Two query
 * strings are built on first use and kept in instance fields. The searches filter on the
 * appointment entity type, and the bulk delete rethrows runtime failures as a CalException.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Audit;
import com.raltarel.qp.calendar.model.AuditEntity;
import com.raltarel.qp.calendar.model.AuditOperation;

import java.util.List;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class AuditJpaDao extends JpaDao<Audit> implements AuditDao {

  @SuppressWarnings("unchecked")
  @Override
  public List<Audit> getAuditEventsForEntity(AuditEntity entityType, Long id) throws CalException {

    // Matches audits on entity type and entity id, both bound as parameters.
    Query query =
        entityManager
            .createQuery(getAuditEventsByTypeAndIdJpql())
            .setParameter("entityType", entityType)
            .setParameter("id", id);
    return query.getResultList();
  }

  /**
   * Holds the query string after its first build; null means it has not been built yet.
   */
  private String auditEventsByTypeAndIdJpql = null;

  private String getAuditEventsByTypeAndIdJpql() {
    if (auditEventsByTypeAndIdJpql == null) {
      auditEventsByTypeAndIdJpql =
          "SELECT a FROM Audit a WHERE a.entityType = :entityType AND a.entityId = :id";
    }
    return auditEventsByTypeAndIdJpql;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Audit> searchForAuditEvents(
      AuditEntity entityType, AuditOperation auditOperation, String startTime) {

    Query query = entityManager.createQuery(getAuditEventsByTypeAndDateSql());
    query.setParameter("entityType", AuditEntity.APPOINTMENT);
    query.setParameter("operation", auditOperation);
    // Wraps startTime as %start":"<startTime>% so that any audit whose change text holds a start
    // field beginning with that value matches.
    query.setParameter("startTime", "%start\":\"" + startTime + "%");
    return query.getResultList();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Audit> searchForAuditEvents(
      AuditOperation auditOperation,
      String fromTime,
      String toTime,
      Long branchId,
      Integer maxResults) {
    // This query is assembled on every call rather than being kept like the other two.
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT a FROM Audit a WHERE ");
    sb.append("a.entityType = :entityType AND ");
    sb.append("a.operation = :operation AND ");
    // Both time bounds are inclusive.
    sb.append("a.timeStamp >= :fromTime AND ");
    sb.append("a.timeStamp <= :toTime AND ");
    sb.append("a.branchId = :branchId ");
    // Ordering by time and then by entity id gives equal timestamps a fixed order, so a capped
    // result set is repeatable.
    sb.append("order by a.timeStamp, a.entityId ");

    final String queryStr = sb.toString();

    final Query query = entityManager.createQuery(queryStr);
    query.setParameter("entityType", AuditEntity.APPOINTMENT);
    query.setParameter("operation", auditOperation);
    query.setParameter("fromTime", fromTime);
    query.setParameter("toTime", toTime);
    query.setParameter("branchId", branchId);
    // Caps the rows returned at maxResults, taking the earliest under the ordering above.
    query.setMaxResults(maxResults);

    return query.getResultList();
  }

  private String auditEventsByTypeAndDateJpql = null;

  private String getAuditEventsByTypeAndDateSql() {
    if (auditEventsByTypeAndDateJpql == null) {

      StringBuilder sb = new StringBuilder();
      sb.append("SELECT a FROM Audit a WHERE ");
      sb.append("a.entityType = :entityType AND ");
      sb.append("a.operation = :operation AND ");
      // The change column is matched with LIKE against the pattern built by the caller.
      sb.append("a.change LIKE :startTime ");

      auditEventsByTypeAndDateJpql = sb.toString();
    }
    return auditEventsByTypeAndDateJpql;
  }

  /**
   * Create, update and delete add nothing to the inherited JPA behaviour.
   */
  @Override
  public Audit create(Audit audit) throws CalException {
    return super.create(audit);
  }

  @Override
  public Audit update(Audit audit) throws CalException {
    return super.update(audit);
  }

  @Override
  public void delete(Audit audit) throws CalException {
    super.delete(audit);
  }

  @Override
  public void deleteAuditInformationForAppointment(Long appointmentId) throws CalException {
    // Any runtime failure from the delete is rethrown as a CalException with code E120 and the
    // original message.
    try {
      String deleteHistorySql =
          "DELETE FROM Audit a WHERE a.entityType = :entityType AND a.entityId = :entityId";
      Query query = entityManager.createQuery(deleteHistorySql);
      query.setParameter("entityType", AuditEntity.APPOINTMENT);
      query.setParameter("entityId", appointmentId);
      // A JPQL bulk delete runs directly in the database and does not load the affected Audit
      // entities.
      query.executeUpdate();
    } catch (RuntimeException e) {
      throw new CalException(e.getMessage(), CalExceptionCode.E120);
    }
  }
}
