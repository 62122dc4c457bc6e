/*
 * Moves surface applications between the database and an export zip. Export gathers the surfaces
 * of every application surface group, wraps each in a SurfaceApplicationJpaExport and writes the
 * list as one zip entry. Import reads that entry back, rebuilds a fresh SurfaceApplication per
 * record and hands it to the surface DAO. Rebuilding resolves references by key, not by id:
 * surface type by allowed device, resolution by its width-x-height string and branch profile by
 * name, so those rows must already exist in the target database. deleteOldData removes the same
 * group set that export reads.
 */
package com.raltarel.qp.se.export;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceResolutionDao;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;
import com.raltarel.qp.core.domain.se.TSAWidgetAttributeDao;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.se.export.domain.SurfaceApplicationJpaExport;
import com.raltarel.qp.se.export.domain.TSAWidgetAttributeJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
public class SurfaceApplicationExportManagerBean {
	/**
	 * Label under which import success and failures of this section are reported to the
	 * ExportImportLogger.
	 */
	private static final String LOG_IDENTIFIER = "Surface Applications";
	/**
	 * Zip entry name that export writes and import reads back, so both sides stay matched through
	 * this one constant.
	 */
	private static final String FILE_NAME = "surfaceApplications";
	
	@EJB
	private SurfaceCentralDao surfaceDao;
	@EJB
	private SurfaceTypeDao surfaceTypeDao;
	@EJB
	private BranchProfileDao branchProfileDao;
	@EJB
	private TSAWidgetAttributeDao widgetAttributeDao;
	@EJB
	private SurfaceResolutionDao surfaceResolutionDao;
	/**
	 * Exports all surfaces of the surface application groups to the surfaceApplications file
	 * @param zipOutStream
	 * @throws IOException
	 * @throws QException
	 */
	public void exportSurfaceApplications(ZipOutputStream zipOutStream) throws IOException, QException{
		// Surfaces from all groups are collected first and converted afterwards, so the written
		// entry is one flat list with no grouping information.
		List<SurfaceApplication> surfaceApplications = new ArrayList<SurfaceApplication>();
		List<SurfaceApplicationJpaExport> surfaceApplicationExportList = new ArrayList<SurfaceApplicationJpaExport>();
		for(SurfaceGroup group: SurfaceGroup.surfaceApplicationValues()){
			// The cast assumes every surface returned for these groups is a SurfaceApplication.
			surfaceApplications.addAll((Collection<? extends SurfaceApplication>) surfaceDao.getSurfaces(group));
		}
		for(SurfaceApplication surfaceApplication: surfaceApplications){
			surfaceApplicationExportList.add(new SurfaceApplicationJpaExport(surfaceApplication));
		}
		// All records go into one entry named FILE_NAME on the shared stream.
		ExportUtil.addZipEntryObject(zipOutStream,FILE_NAME,surfaceApplicationExportList);
	}

    /**
     * REQUIRES_NEW runs this import in its own transaction, separate from the caller's and from
     * the other import steps.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importSurfaceApplications(String importDir, ExportImportLogger importLogger) {
        try {
            // Reads the FILE_NAME entry from importDir and deserializes it as an array of export
            // records.
            SurfaceApplicationJpaExport[] surfaceApplicationExportList = ExportUtil.getImportFromZipFile(importDir, SurfaceApplicationExportManagerBean.FILE_NAME, SurfaceApplicationJpaExport[].class);
            // A null result skips the section entirely, without a success or failure log entry.
            if (surfaceApplicationExportList != null) {
                int count = 0;
                for (SurfaceApplicationJpaExport surfaceApplicationExport : surfaceApplicationExportList) {
                    SurfaceApplication surfaceApplication = makeJpaObject(surfaceApplicationExport);
                    // makeJpaObject copies no database id, so the object passed to update is a new
                    // instance rather than the exported row.
                    surfaceDao.update(surfaceApplication);
                    count++;
                }
                // Reached only when every record was updated; a failure part-way jumps to the
                // catch, so success is never logged for a partial run.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            // Any exception, including a QException for an unknown resolution, is logged rather
            // than rethrown, so the calling sequence continues with its next step.
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        try {
			List<SurfaceApplication> surfaceApplications = new ArrayList<SurfaceApplication>();

            // Uses exactly the groups export reads, so surfaces outside surfaceApplicationValues
            // are left untouched.
            for (SurfaceGroup group : SurfaceGroup.surfaceApplicationValues()) {
                surfaceApplications.addAll((Collection<? extends SurfaceApplication>) surfaceDao.getSurfaces(group));
            }
			for(SurfaceApplication surfaceApplicationItem : surfaceApplications) {
			    surfaceDao.delete(surfaceApplicationItem);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

	/**
	 * Builds an unsaved SurfaceApplication from an export record. Plain fields are copied, while
	 * surface type, resolution and branch profile are looked up in the current database by their
	 * exported keys, and widget attributes are rebuilt as children. Throws QException when the
	 * resolution cannot be found.
	 */
	protected SurfaceApplication makeJpaObject(SurfaceApplicationJpaExport export) throws QException {
		SurfaceApplication surfaceApplication = new SurfaceApplication();
		surfaceApplication.setName(export.getName());
		surfaceApplication.setHtml(export.getHtml());
		surfaceApplication.setHasVerticalMessage(export.isHasVerticalMessage());
		surfaceApplication.setModifyTime(export.getModifyTime());
		surfaceApplication.setIdSequence(export.getIdSequence());
		// Matches the surface type by its allowed-device value, so the target database must
		// already hold a type with that value; surface types are imported by importData, a step
		// separate from this one.
		SurfaceType surfaceType = surfaceTypeDao.findByAllowedDevice(export.getSurfaceAllowedDevice());
		surfaceApplication.setSurfaceType(surfaceType);
		surfaceApplication.setCallpageEnabled(export.getCallpageEnabled());
		surfaceApplication.setChannelplayerEnabled(export.getChannelplayerEnabled());
		surfaceApplication.setTimeBeforeRestart(export.getTimeBeforeRestart());
		// A new helper is built per record; it throws QException when the identifier is null,
		// malformed or not stored, which ends the whole import loop.
		surfaceApplication.setSurfaceResolution(new SurfaceExportImportHelper(surfaceResolutionDao).getSurfaceResolutionFromStorage(export.getResolution()));
		setBranchProfile(surfaceApplication, export);
		setWidgetAttributes(surfaceApplication, export);
		return surfaceApplication;
	}

	protected TSAWidgetAttribute makeWidgetAttribute(TSAWidgetAttributeJpaExport export) throws QException {
		TSAWidgetAttribute widgetAttribute = new TSAWidgetAttribute();
		widgetAttribute.setName(export.getName());
		widgetAttribute.setKey(export.getKey());
		widgetAttribute.setType(export.getType());
		widgetAttribute.setDescription(export.getDescription());
		widgetAttribute.setValue(export.getValue());
		widgetAttribute.setWidgetIdentifier(export.getWidgetIdentifier());
		widgetAttribute.setWidgetComponentId(export.getWidgetComponentId());
		return widgetAttribute;
	}
	
	
	private void setWidgetAttributes(SurfaceApplication surfaceApplication, SurfaceApplicationJpaExport export) throws QException {
		List<TSAWidgetAttribute> widgetAttributes = new ArrayList<TSAWidgetAttribute>();
		// Each exported attribute becomes a new TSAWidgetAttribute tied to this surface.
		for(TSAWidgetAttributeJpaExport widgetAttributeExportItem: export.getExportWidgetAttributes()){
			TSAWidgetAttribute widgetAttribute = makeWidgetAttribute(widgetAttributeExportItem);
			// Sets the child's back-reference so both sides of the association point at each other
			// before the parent is saved.
			widgetAttribute.setSurfaceApplication(surfaceApplication);
			widgetAttributes.add(widgetAttribute);
		}
		// The parent's list is replaced with the rebuilt attributes, not merged with any existing
		// ones.
		surfaceApplication.setWidgetAttributes(widgetAttributes);
	}
	
	
	private void setBranchProfile(SurfaceApplication surfaceApplication, SurfaceApplicationJpaExport export) throws QException {
		// A null branch profile name leaves the profile unset; a non-null name is looked up and
		// whatever the DAO returns is assigned.
		if(export.getBranchProfileName() != null){
			BranchProfileJpa branchProfileJpa = branchProfileDao.getBranchProfile(export.getBranchProfileName());
			surfaceApplication.setBranchProfile(branchProfileJpa);
		}
	}
	
	
	/**
	 * Setter injection for the same DAO the field holds, letting a caller supply it directly.
	 */
	@EJB
	public void setSurfaceTypeDao(SurfaceTypeDao surfaceTypeDao) {
		this.surfaceTypeDao=surfaceTypeDao;
	}
	@EJB
	public void setSurfaceDao(SurfaceCentralDao surfaceDao) {
		this.surfaceDao = surfaceDao;
	}

	@EJB
	public void setSurfaceResolutionDao(SurfaceResolutionDao surfaceResolutionDao) {
		this.surfaceResolutionDao = surfaceResolutionDao;
	}
}
