/*
 * Copies every customer into a zip entry named "customers" and re-creates customers from that
 * entry on import. Export reads all ids through CustomerExportDao, fetches each customer through
 * CustomerManagerConnector, wraps it in GenericCustomerExport and writes the list as one entry.
 * Import reads that entry back as an array, builds a GenericCustomer per item, creates it through
 * the connector and pairs the exported ids with the ids of the created objects. The module counts
 * as enabled only when the connector is not a custom one.
 */
package com.raltarel.qp.customer.export;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.customer.Customer;
import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.customer.connector.CustomerManagerConnector;
import com.raltarel.qp.customer.export.domain.GenericCustomerExport;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class GenericCustomerExportManagerBean {

    /**
     * Constant defining the name of the export entry with customers
     */
    private static final String FILE_NAME = "customers";
    private static final String LOG_IDENTIFIER = "Customers";

    @EJB
    private CustomerManagerConnector customerManagerConnector;
    
    @EJB
    private CustomerExportDao customerExportDao;
        
    public boolean isExportCustomersEnabled() {
        // Guards against the connector not being injected, which makes export count as disabled.
        if (customerManagerConnector == null) {
            return false;
        }
        return !customerManagerConnector.isCustomConnectorUsed();
    }
    
    public void exportData(ZipOutputStream zipOutStream) throws QException {
    	// Each id leads to a separate connector call below, so N customers mean N lookups.
    	List<Long> customerIds = customerExportDao.getAllCustomerIds();
    	List<GenericCustomer> customers = getCustomersFromIds(customerIds);
    	List<GenericCustomerExport> exportList = getExportListFromCustomers(customers);
    	ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportList);
    }

	private List<GenericCustomerExport> getExportListFromCustomers(List<GenericCustomer> customers) {
		List<GenericCustomerExport> exportList = new ArrayList<GenericCustomerExport>();
		for(GenericCustomer customerItem : customers){
			GenericCustomerExport exportItem = new GenericCustomerExport(customerItem);
			exportList.add(exportItem);
		}
		return exportList;
	}

	private List<GenericCustomer> getCustomersFromIds(List<Long> customerIds) throws QException {
		List<GenericCustomer> customers = new ArrayList<GenericCustomer>();
		for(Long idItem : customerIds){
			Customer customerItem = customerManagerConnector.getCustomer(idItem);
			GenericCustomer genericCustomer = GenericCustomer.createGenericCustomer(customerItem);
			customers.add(genericCustomer);
		}
		return customers;
	}

    public ExportIdMapper<Long> importData(String importDir, ExportImportLogger importLogger) {
		try {
			GenericCustomerExport[] exportList = ExportUtil.getImportFromZipFile(importDir, FILE_NAME, GenericCustomerExport[].class);
			List<GenericCustomer> customers = new ArrayList<GenericCustomer>();
			// A null array returns null without logging anything. This differs from the empty
			// mapper that CustomerExportManagerBean returns when export is disabled.
			if(exportList == null){
				return null;
			}
			int count = 0;
			for(GenericCustomerExport exportItem : exportList){
				GenericCustomer customerItem = makeGenericCustomer(exportItem);
				// The value returned by createCustomer is not used. The new id list below is read
				// from customerItem itself.
				customerManagerConnector.createCustomer(customerItem);
				customers.add(customerItem);
				count++;
			}
			// Both lists follow the loop order, so position i in one matches position i in the
			// other. For example, exported ids 7 and 9 pair with the ids read from the first and
			// second created objects.
			List<Long> oldIdentifiers = getExportCustomerIdentifers(Arrays.asList(exportList));
			List<Long> newIdentifiers = getCustomerIdentifers(customers);
	        ExportIdMapper<Long> idMapper = new ExportIdMapper<Long>(oldIdentifiers, newIdentifiers);
	        importLogger.logSuccess(LOG_IDENTIFIER, count);
	        return idMapper;
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
			return null;
		}
    }

	protected GenericCustomer makeGenericCustomer(GenericCustomerExport exportItem) {
		GenericCustomer customer = new GenericCustomer();
		customer.setFirstName(exportItem.getFirstName());
		customer.setLastName(exportItem.getLastName());
		customer.setCardNumber(exportItem.getCardNumber());
		customer.setId(exportItem.getId());
		String properties = exportItem.getCustomerProperties();
		// Properties travel as a JSON string. A parse error throws QRuntimeException, which
		// importData catches and logs.
		customer.setProperties(CustomerPropertiesUtil.getProperties(properties));
		return customer;
	}

	private List<Long> getExportCustomerIdentifers(List<GenericCustomerExport> customers) {
		List<Long> customerIds = new ArrayList<Long>();
		for(GenericCustomerExport customerItem : customers){
			customerIds.add(customerItem.getId());
		}
		return customerIds;
	}
	   
    private List<Long> getCustomerIdentifers(List<GenericCustomer> customers) {
    	List<Long> customerIds = new ArrayList<Long>();
    	for(Customer customerItem : customers){
    		customerIds.add(customerItem.getId());
    	}
    	return customerIds;
	}
    
	/**
	 * Delete errors are caught and logged rather than rethrown, so the caller carries on as if the
	 * deletion had finished.
	 */
	public void deleteOldData(ExportImportLogger importLogger) throws QException {
		try {
			customerExportDao.deleteAllCustomers();
		} catch (Exception e) {
			importLogger.logFailure(LOG_IDENTIFIER, e);
		}
	}

}
