/*
 * Moves device types between the database and the export archive under one entry name, with one
 * label for logging. Export wraps each stored entity in an export object. Import rebuilds entities
 * from those objects, keeping the exported id, name and parameters. Deletion clears the whole
 * table.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.DeviceTypeJpaExport;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class DeviceTypeExportManagerBean {

    private static final String FILE_NAME = "deviceTypes";
    private static final String LOG_IDENTIFIER = "Device Types";

    @EJB
    private DeviceTypeDao deviceTypeDao;

    /**
     * Unlike its sibling beans, this method declares only QException.
     */
    public void exportDeviceTypes(ZipOutputStream zipOutStream) throws QException {
        List<DeviceTypeJpa> deviceTypes = deviceTypeDao.getAll();
        List<DeviceTypeJpaExport> exportList = new ArrayList<DeviceTypeJpaExport>();
        for (DeviceTypeJpa deviceTypeItem : deviceTypes) {
            DeviceTypeJpaExport exportItem = new DeviceTypeJpaExport(deviceTypeItem);
            exportList.add(exportItem);
        }
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

    /**
     * Runs in its own transaction. The item name is recorded before it is converted, so a failure
     * is logged against the item that caused it.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importDeviceTypes(String importDir, ExportImportLogger importLogger) {
        String component = null;
        try {
            DeviceTypeJpaExport[] exportList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, DeviceTypeJpaExport[].class);
            if (exportList != null) {
                int count = 0;
                for (DeviceTypeJpaExport exportItem : exportList) {
                    component = exportItem.getName();
                    DeviceTypeJpa deviceType = makeDeviceTypeJpa(exportItem);
                    deviceTypeDao.create(deviceType);
                    count++;
                }
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, component, e);
        }
    }

    /**
     * The exported id is copied as well, so imported device types keep their ids from the source
     * system.
     */
    protected DeviceTypeJpa makeDeviceTypeJpa(DeviceTypeJpaExport exportItem) {
        DeviceTypeJpa deviceType = new DeviceTypeJpa();
        deviceType.setId(exportItem.getId());
        deviceType.setName(exportItem.getName());
        deviceType.setParameters(exportItem.getParameters());
        return deviceType;
    }

    /**
     * Any failure while clearing the table is logged under the same label and not rethrown.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            deviceTypeDao.deleteAll();
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }
}
