/*
 * Local EJB contract for a module that exports its data as a string map and imports from one.
 */
package com.raltarel.qp.core.export;

import com.raltarel.qp.exception.QException;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface ExportModule {
    public Map<String, String> exportData() throws QException;
    public void importData(Map<String, String> dataHolder) throws QException;
}
