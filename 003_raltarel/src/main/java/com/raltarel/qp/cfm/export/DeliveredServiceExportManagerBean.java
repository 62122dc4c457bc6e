/*
 * Copies delivered services, each of which links one service and a list of marks, between the
 * database and the export archive. Export wraps every stored entity in a serialisable export
 * object and writes the whole list as one entry. Import reads that entry back and rebuilds each
 * entity by looking up its service by internal name and its marks by name. For that reason,
 * services and marks must already exist when import runs.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.DeliveredServiceJpaExport;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceDao;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class DeliveredServiceExportManagerBean {

  /**
   * Entry name used both when writing the archive and when reading it back, so the two must match.
   */
  public static final String DELIVERED_SERVICES = "deliveredServices";

  @EJB
  private ServiceDao serviceDao;

  @EJB
  private DeliveredServiceDao deliveredServiceDao;

  @EJB
  private MarkTypeDao markTypeDao;

  public void setServiceDao(ServiceDao serviceDao) {
    this.serviceDao = serviceDao;
  }

  public void setDeliveredServiceDao(DeliveredServiceDao deliveredServiceDao) {
    this.deliveredServiceDao = deliveredServiceDao;
  }

  public void setMarkTypeDao(MarkTypeDao markTypeDao) {
    this.markTypeDao = markTypeDao;
  }

  /**
   * Reads every delivered service, wraps each one, and writes the list as a single entry.
   */
  public void exportDeliveredServices(ZipOutputStream zipOutStream) throws IOException, QException {
    List<DeliveredServiceJpa> deliveredServiceList = deliveredServiceDao.getAll();
    List<DeliveredServiceJpaExport> deliveredServiceExportList = new ArrayList<DeliveredServiceJpaExport>();
    for (DeliveredServiceJpa deliveredService : deliveredServiceList) {
      deliveredServiceExportList.add(new DeliveredServiceJpaExport(deliveredService));
    }
    ExportUtil.addZipEntryObject(zipOutStream, DELIVERED_SERVICES, deliveredServiceExportList);
  }

  /**
   * Runs in a new transaction, apart from the caller's. Every exception is caught and logged, so
   * the orchestrator always goes on to its next step.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void importDeliveredServices(String importDir, ExportImportLogger importLogger) {
    // Holds the name of the item being processed, so that a failure log can name it. It stays null
    // if reading the entry fails.
    String component = null;
    try {
      DeliveredServiceJpaExport[] deliveredServiceExportList = ExportUtil.getImportFromZipFile(importDir, DELIVERED_SERVICES, DeliveredServiceJpaExport[].class);
      // A null result means nothing is imported and no success is logged.
      if (deliveredServiceExportList != null) {
        int count = 0;
        for (DeliveredServiceJpaExport deliveredServiceExport : deliveredServiceExportList) {
          component = deliveredServiceExport.getName();
          DeliveredServiceJpa deliveredService = makeJpaObject(deliveredServiceExport);
          deliveredServiceDao.create(deliveredService);
          count++;
        }
        importLogger.logSuccess("Delivered Services", count);
      }
    } catch (Exception e) {
      importLogger.logFailure("Delivered Services", component, e);
    }
  }

  /**
   * The service lookup uses the exported internal name; whatever the DAO returns is stored as the
   * service.
   */
  public DeliveredServiceJpa makeJpaObject(DeliveredServiceJpaExport export) throws QException {
    DeliveredServiceJpa deliveredService = new DeliveredServiceJpa();
    deliveredService.setName(export.getName());
    ServiceJpa service = serviceDao.getServiceByInternalName(export.getServiceName());
    deliveredService.setService(service);
    setMarkList(deliveredService, export.getMarkNameList());
    return deliveredService;
  }

  /**
   * A null name list leaves the outcomes unset. Otherwise names are resolved in order, so a name
   * listed twice gives the same mark twice.
   */
  private void setMarkList(DeliveredServiceJpa deliveredService, List<String> markNameList) throws QException {
    if (markNameList != null) {
      List<MarkJpa> markList = new ArrayList<MarkJpa>();
      for (String markName : markNameList) {
        MarkJpa mark = markTypeDao.getMarkByName(markName);
        markList.add(mark);
      }
      deliveredService.setOutcomes(markList);
    }
  }

  /**
   * Removes every delivered service in its own transaction and logs any failure instead of
   * throwing it.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOldData(ExportImportLogger importLogger) {
    try {
      deliveredServiceDao.deleteAll();
    } catch (Exception e) {
      importLogger.logFailure("Delivered Services", e);
    }
  }
}
