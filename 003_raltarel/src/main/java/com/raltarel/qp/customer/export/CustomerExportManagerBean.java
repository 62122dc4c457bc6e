/*
 * Implements the customer export service by gating export and import on
 * GenericCustomerExportManagerBean.isExportCustomersEnabled and handing the work to that bean.
 * Import returns an empty id mapper when the check is false.
 */
package com.raltarel.qp.customer.export;

import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CustomerExportManagerBean implements CustomerExportManager {
    private static final String LOG_IDENTIFIER = "Customer Module";

	@EJB
    private GenericCustomerExportManagerBean genericCustomerExportManagerBean;
	
	@Override
	public void exportData(ZipOutputStream zipOutStream) throws QException {
		if(genericCustomerExportManagerBean.isExportCustomersEnabled()){
			genericCustomerExportManagerBean.exportData(zipOutStream);
		}
    }
	@Override
	public ExportIdMapper<Long> importData(String importDir, ExportImportLogger importLogger){
		// A disabled export yields an empty mapper instead of null, so callers get a result with
		// no id pairs.
		if(genericCustomerExportManagerBean.isExportCustomersEnabled()){
			return genericCustomerExportManagerBean.importData(importDir, importLogger);
		} else {
			return new ExportIdMapper<Long>();
		}
    }

	@Override
	public void deleteOldData(ExportImportLogger importLogger) throws QException {
		// Unlike export and import, deletion runs without checking whether export is enabled.
		genericCustomerExportManagerBean.deleteOldData(importLogger);
		
	}
}
