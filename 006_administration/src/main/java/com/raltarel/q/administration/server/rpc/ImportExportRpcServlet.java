/*
 * Exposes data export to the administration client as a GWT RPC servlet, returning the string
 * built by exportManager.exportData() unchanged.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.ImportExportRpc;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.export.ExportManager;
import com.raltarel.qp.exception.QException;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(name = "importExportService", urlPatterns = {"/Administration/importexport"})
public class ImportExportRpcServlet extends RemoteServiceServlet implements ImportExportRpc {

    @EJB
    private ExportManager exportManager;

    @Override
    public String doExport() throws QGwtException {
        try {
            return exportManager.exportData();
        } catch (QException e) {
            // Keeps the message but replaces the original error code with 0.
            throw new QGwtException(e.getMessage(), 0);
        }

    }

}
