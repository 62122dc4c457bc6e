package com.raltarel.qp.validation;

import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.exception.QException;

/**
 * Manager for cleaning data in the QP.
 * 
 */
public interface DataCleanManager {
   
   /**
    * Removes all added data from QP to get a 'clean' installation. 
    */
   ExportImportLogger factoryResetData() throws QException;

}
