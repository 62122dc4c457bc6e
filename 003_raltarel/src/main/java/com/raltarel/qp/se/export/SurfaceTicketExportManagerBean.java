/*
 * Exports and imports ticket surfaces. Export fetches the TICKET surface group, wraps each
 * SurfaceTicket in a SurfaceTicketJpaExport and writes the list as one zip entry. Import reads
 * that entry and creates a new SurfaceTicket per record, resolving its surface type by allowed
 * device and its resolution through SurfaceExportImportHelper, so those rows must exist before
 * import runs. deleteOldData removes every surface of the TICKET group, and import and delete each
 * run in their own transaction and log failures instead of throwing.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.se.export.domain.SurfaceTicketJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SurfaceTicketExportManagerBean {
    /**
     * Zip entry name used both when writing and when reading back.
     */
    private static final String SURFACE_TICKETS = "surfaceTickets";
    @EJB
    private SurfaceCentralDao surfaceDao;
    @EJB
    private SurfaceTypeDao surfaceTypeDao;
    @EJB
    private SurfaceResolutionDao surfaceResolutionDao;

    /**
     * Exports all surfaces of group TICKET to file surfaceTickets
     *
     * @param zipOutStream
     * @throws IOException
     * @throws QException
     */
    public void exportSurfaceTickets(ZipOutputStream zipOutStream) throws IOException, QException {
        // The cast assumes the TICKET group yields SurfaceTicket instances.
        List<SurfaceTicket> surfaceTickets = (List<SurfaceTicket>) surfaceDao.getSurfaces(SurfaceGroup.TICKET);
        List<SurfaceTicketJpaExport> surfaceTicketExportList = new ArrayList<SurfaceTicketJpaExport>();
        for (SurfaceTicket surfaceTicket : surfaceTickets) {
            surfaceTicketExportList.add(new SurfaceTicketJpaExport(surfaceTicket));
        }
        ExportUtil.addZipEntryObject(zipOutStream, SURFACE_TICKETS, surfaceTicketExportList);
    }

    /**
     * REQUIRES_NEW isolates this import from the caller's transaction and from the other import
     * steps.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSurfaceTickets(String importDir, ExportImportLogger importLogger) {
        try {
            SurfaceTicketJpaExport[] surfaceTicketExportList = ExportUtil.getImportFromZipFile(importDir, SurfaceTicketExportManagerBean.SURFACE_TICKETS, SurfaceTicketJpaExport[].class);
            // A null array means there is no entry to import, and nothing is logged in that case.
            if (surfaceTicketExportList != null) {
                int count = 0;
                for (SurfaceTicketJpaExport surfaceTicketExport : surfaceTicketExportList) {
                    SurfaceTicket surfaceTicket = makeJpaObject(surfaceTicketExport);
                    // Each record goes to create, whereas application import uses update;
                    // makeJpaObject copies no id, so every call gets a new instance.
                    surfaceDao.create(surfaceTicket);
                    count++;
                }
                // Success and failure are logged under "Ticket Surfaces", while deleteOldData logs
                // under "Surface Tickets".
                importLogger.logSuccess("Ticket Surfaces", count);
            }
        } catch (Exception e) {
            // A missing resolution raises QException in makeJpaObject and lands here, ending the
            // loop with no success count logged.
            importLogger.logFailure("Ticket Surfaces", e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
            // Same group query as export, so only TICKET surfaces are deleted.
            List<SurfaceTicket> surfaceTickets = (List<SurfaceTicket>) surfaceDao.getSurfaces(SurfaceGroup.TICKET);
            for (SurfaceTicket surfaceTicket : surfaceTickets) {
                surfaceDao.delete(surfaceTicket);
            }
        } catch (Exception e) {
            importLogger.logFailure("Surface Tickets", e);
        }
    }

    /**
     * Builds an unsaved SurfaceTicket: plain fields, including ticket length, are copied, while
     * surface type and resolution are looked up in the current database by their exported keys.
     * Throws QException if the resolution string is null, malformed or unknown.
     */
    protected SurfaceTicket makeJpaObject(SurfaceTicketJpaExport export) throws QException {
        SurfaceTicket surfaceTicket = new SurfaceTicket();
        surfaceTicket.setHasVerticalMessage(export.isHasVerticalMessage());
        surfaceTicket.setHtml(export.getHtml());
        surfaceTicket.setIdSequence(export.getIdSequence());
        surfaceTicket.setModifyTime(export.getModifyTime());
        surfaceTicket.setName(export.getName());
        surfaceTicket.setTicketLength(export.getTicketLength());
        SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(export.getSurfaceAllowedDevice());
        surfaceTicket.setSurfaceType(surfaceType);
        // A new helper per record, bound to this bean's resolution DAO.
        surfaceTicket.setSurfaceResolution(new SurfaceExportImportHelper(surfaceResolutionDao).getSurfaceResolutionFromStorage(export.getResolution()));
        return surfaceTicket;
    }

    /**
     * Setter injection for the same DAO the field holds, letting a caller supply it directly.
     */
    @EJB
    public void setSurfaceDao(SurfaceCentralDao surfaceDao) {
        this.surfaceDao = surfaceDao;
    }

    @EJB
    public void setSurfaceTypeDao(SurfaceTypeDao surfaceTypeDao) {
        this.surfaceTypeDao = surfaceTypeDao;
    }

    @EJB
    public void setSurfaceResolutionDao(SurfaceResolutionDao surfaceResolutionDao) {
        this.surfaceResolutionDao = surfaceResolutionDao;
    }
}
