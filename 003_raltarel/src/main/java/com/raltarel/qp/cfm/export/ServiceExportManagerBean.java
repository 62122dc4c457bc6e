/*
 * Exports and imports services together with their ticket template and outcome marks. Export wraps
 * each service in a ServiceJpaExport and writes the list under SERVICES. Import reads that entry
 * as a JSON string, parses it with Jackson into an array and, for each item, builds a ServiceJpa
 * whose ticket template and marks are resolved by name against what is already stored, then
 * creates it. The container injects the DAOs through the @EJB setters.
 */
package com.raltarel.qp.cfm.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.cfm.export.domain.ServiceJpaExport;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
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
public class ServiceExportManagerBean {

    /**
     * Entry name shared by export and by the JSON read in importServices.
     */
    private final String SERVICES = "services";

    private ServiceDao serviceDao;
    private SurfaceCentralDao surfaceDao;
    private MarkTypeDao markTypeDao;

    public void exportServices(ZipOutputStream zipOutStream) throws IOException, QException {

        List<ServiceJpa> serviceList = serviceDao.getAll();

        List<ServiceJpaExport> serviceExportList = new ArrayList<ServiceJpaExport>();

        for (ServiceJpa service : serviceList) {
            serviceExportList.add(new ServiceJpaExport(service));
        }

        ExportUtil.addZipEntryObject(zipOutStream, SERVICES, serviceExportList);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importServices(String importDir, ExportImportLogger importLogger) {

        String component = null;
        try {
            int count = 0;
            // Reads the entry as raw text instead of going through getImportFromZipFile; null or
            // empty text skips the import and logs nothing.
            String json = ExportUtil.readJsonFromFile(importDir, SERVICES);

            // A new ObjectMapper with default settings is built on each call.
            ObjectMapper objectMapper = new ObjectMapper();

            if (json != null && !json.equals("")) {
                ServiceJpaExport[] serviceExportList = objectMapper.readValue(json, ServiceJpaExport[].class);
                for (ServiceJpaExport serviceExport : serviceExportList) {
                    // Internal name of the service being imported, reported if it fails; the first
                    // failure stops the loop and no success count is logged.
                    component = serviceExport.getInternalName();
                    ServiceJpa service = makeJpaObject(serviceExport);
                    serviceDao.create(service);
                    count++;
                }

                importLogger.logSuccess("Services", count);
            }
        } catch (Exception e) {
            importLogger.logFailure("Services", component, e);
        }
    }

    /**
     * Copies names, descriptions, flags and target transaction time, then resolves references: the
     * ticket template by surface name within SurfaceGroup.TICKET, and the marks through
     * setMarkList.
     */
    protected ServiceJpa makeJpaObject(ServiceJpaExport export) throws QException {
        ServiceJpa service = new ServiceJpa();

        service.setInternalName(export.getInternalName());
        service.setInternalDescription(export.getInternalDescription());
        service.setExternalName(export.getExternalName());
        service.setExternalDescription(export.getExternalDescription());
        service.setBranchTransferable(export.isBranchTransferable());
        service.setMobileEnabled(export.getMobileEnabled());
        service.setBookingEnabled(export.getBookingEnabled());
        service.setTargetTransactionTime(export.getTargetTransactionTime());

        // The surface returned for the ticket group is cast to SurfaceTicket.
        SurfaceTicket ticketTemplate =
                (SurfaceTicket) surfaceDao.getSurface(SurfaceGroup.TICKET, export.getSurfaceName());
        service.setTicketTemplate(ticketTemplate);
        setMarkList(service, export.getMarkNameList());

        return service;
    }

    /**
     * Looks up each mark by name and keeps the list order, so a name listed twice adds the
     * returned mark twice; with a null list, outcomes are left as a new ServiceJpa has them.
     */
    private void setMarkList(ServiceJpa service, List<String> markNameList) throws QException {
        if (markNameList != null) {
            List<MarkJpa> markList = new ArrayList<MarkJpa>();
            for (String markName : markNameList) {
                MarkJpa mark = markTypeDao.getMarkByName(markName);
                markList.add(mark);
            }
            service.setOutcomes(markList);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Removes every service; errors go to the logger and are not rethrown.
            serviceDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure("Services", e);
        }
    }

    @EJB
    public void setServiceDao(ServiceDao pServiceDao) {
        serviceDao = pServiceDao;
    }

    @EJB
    public void setSurfaceDao(SurfaceCentralDao pSurfaceDao) {
        surfaceDao = pSurfaceDao;
    }

    @EJB
    public void setMarkTypeDao(MarkTypeDao pMarkTypeDao) {
        markTypeDao = pMarkTypeDao;
    }
}
