/*
 * Moves appointments between the database and an export archive. Export reads every appointment,
 * wraps each in an export object that names its branch and services instead of referencing them,
 * and writes the list into the zip stream under one entry name. Import reads that list back from a
 * directory, rewrites customer ids through a mapper, rebuilds entities by looking up branch and
 * services by name, and creates them. The public import-side methods each run in a new transaction
 * and log failures to the logger they are given instead of throwing them.
 */
package com.raltarel.qp.appointment.export;

import com.raltarel.qp.appointment.AppointmentManager;
import com.raltarel.qp.appointment.domain.AppointmentDao;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.appointment.export.domain.AppointmentJpaExport;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class AppointmentJpaExportManagerBean {

    @EJB
    private AppointmentDao appointmentDao;

    /**
     * Sends the create messages in createStatMessagesForAppointments.
     */
    @EJB
    private AppointmentManager appointmentManager;

    @EJB
    private BranchDao branchDao;

    @EJB
    private ServiceDao serviceDao;

    /**
     * Label passed to the import logger for import success and for import and delete failures.
     */
    private static final String LOG_IDENTIFIER = "Appointments";

    /**
     * Entry name used both when writing and when reading the archive, so the two sides must agree
     * on it.
     */
    private static final String FILE_NAME = "appointments";

    /**
     * A separate label, so that stat message failures are logged apart from the appointment
     * import.
     */
    private static final String LOG_STAT_IDENTIFIER = "Appointment Stat Messages";

    /**
     * Loads all appointments, converts each one with the export copy constructor, and writes the
     * whole list in a single ExportUtil call; an empty table passes an empty list.
     */
    public void exportData(ZipOutputStream zipOutStream) throws QException, IOException {
        List<AppointmentJpa> appointments = appointmentDao.getAll();
        List<AppointmentJpaExport> exportList = new ArrayList<AppointmentJpaExport>();
        for (AppointmentJpa appointmentItem : appointments) {
            AppointmentJpaExport exportItem = new AppointmentJpaExport(appointmentItem);
            exportList.add(exportItem);
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    /**
     * Runs in a new container transaction, separate from the caller's. Any exception, from reading
     * the file through the last create, is caught and logged as a failure, and the count is logged
     * only after every item has been created.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importData(String importDir, ExportImportLogger importLogger, ExportIdMapper<Long> customerIdMapper) {
        try {
            AppointmentJpaExport[] exportList;
            // Reads the archive entry back as an array of export objects, the same type that
            // exportData writes.
            exportList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, AppointmentJpaExport[].class);
            // Customer ids are rewritten on the export objects before they become entities, so
            // makeAppointmentJpa copies the mapped ids.
            updateCustomerIdentifiers(exportList, customerIdMapper);
            if (exportList != null) {
                // Counts the created appointments; for example, three items read give logSuccess
                // with 3.
                int count = 0;
                for (AppointmentJpaExport exportItem : exportList) {
                    AppointmentJpa appointment = makeAppointmentJpa(exportItem);
                    appointmentDao.create(appointment);
                    count++;
                }
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * A null or empty mapper clears the customer list of every appointment; otherwise the ids of
     * each appointment are mapped one by one.
     */
    private void updateCustomerIdentifiers(AppointmentJpaExport[] appointments, ExportIdMapper<Long> customerIdMapper)
        throws QException {
        if ((customerIdMapper == null) || customerIdMapper.isEmpty()) {
            resetCustomerIdentifiers(appointments);
        } else {
            for (AppointmentJpaExport appointmentItem : appointments) {
                updateCustomerIdentifers(appointmentItem, customerIdMapper);
            }
        }
    }

    private void resetCustomerIdentifiers(AppointmentJpaExport[] appointments) {
        for (AppointmentJpaExport appointmentItem : appointments) {
            appointmentItem.setCustomerIds(new ArrayList<Long>());
        }
    }

    /**
     * Replaces each customer id found among the mapper's keys with its new id, at the same index
     * in the list; ids not in the mapper stay as they are. Example: the mapping {5 -> 12} turns
     * [5, 7] into [12, 7].
     */
    private void updateCustomerIdentifers(AppointmentJpaExport appointment, ExportIdMapper<Long> customerIdMapper)
        throws QException {
        // Fetched once per appointment and used for the membership test before getNewId is called.
        Set<Long> customerIds = customerIdMapper.getKeySet();
        List<Long> appointmentCustomerIds = appointment.getCustomerIds();
        for (int i = 0; i < appointmentCustomerIds.size(); i++) {
            Long oldAppointmentCustomerId = appointmentCustomerIds.get(i);
            if (customerIds.contains(oldAppointmentCustomerId)) {
                Long newAppointmentCustomerId = customerIdMapper.getNewId(oldAppointmentCustomerId);
                appointmentCustomerIds.set(i, newAppointmentCustomerId);
            }
        }
    }

    /**
     * Builds a new entity from the export object by copying the plain fields; the id is not
     * copied. Branch and services are resolved from their stored names through the DAOs.
     */
    protected AppointmentJpa makeAppointmentJpa(AppointmentJpaExport export) throws QException {

        AppointmentJpa appointment = new AppointmentJpa();

        appointment.setExternalId(export.getExternalId());
        appointment.setResourceId(export.getResourceId());
        appointment.setResourceName(export.getResourceName());
        appointment.setResourceGroupId(export.getResourceGroupId());
        appointment.setResourceGroupName(export.getResourceGroupName());
        appointment.setCustomerIds(export.getCustomerIds());
        appointment.setStatus(export.getStatus());
        appointment.setUpdateTime(export.getUpdateTime());
        appointment.setStartTime(export.getStartTime());
        appointment.setEndTime(export.getEndTime());
        appointment.setCustomProperties(export.getCustomProperties());

        setBranch(appointment, export);
        setServices(appointment, export);

        return appointment;
    }

    /**
     * Looks up each internal name with the service DAO and keeps the results in order; a null name
     * list gives an empty service list rather than null.
     */
    private void setServices(AppointmentJpa appointment, AppointmentJpaExport export) throws QException {
        List<ServiceJpa> services = new ArrayList<ServiceJpa>();
        List<String> serviceInternalNames = export.getServiceInternalNames();
        if (serviceInternalNames != null) {
            for (String serviceInternalNameItem : serviceInternalNames) {
                ServiceJpa serviceItem = serviceDao.getServiceByInternalName(serviceInternalNameItem);
                services.add(serviceItem);
            }
        }
        appointment.setServices(services);
    }

    /**
     * With no branch name, the entity's branch is left unset; otherwise it is set to whatever the
     * DAO returns for that name.
     */
    private void setBranch(AppointmentJpa appointment, AppointmentJpaExport export) throws QException {
        String branchName = export.getBranchName();
        if (branchName != null) {
            BranchJpa branch = branchDao.getBranchByName(branchName);
            appointment.setBranch(branch);
        }
    }

    /**
     * Deletes all appointments in its own new transaction; a failure is logged under the
     * appointments label instead of being thrown to the caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) throws QException {
        try {
            appointmentDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    /**
     * Setter injection points that replace the branch and service DAOs, which makeAppointmentJpa
     * uses for its lookups.
     */
    @EJB
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @EJB
    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    /**
     * Sends one create message per stored appointment, in its own new transaction. The first
     * exception stops the loop and is logged under the stat label, so the appointments after it
     * get no message.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createStatMessagesForAppointments(ExportImportLogger importLogger) {
        try {
            List<AppointmentJpa> appointments = appointmentDao.getAll();
            for (AppointmentJpa appointmentItem : appointments) {
                appointmentManager.sendAppointmentCreateMessageForImportedAppointment(appointmentItem);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_STAT_IDENTIFIER, e);
        }
    }
}
