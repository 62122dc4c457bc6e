/*
 * Exports the units of every equipment profile as the "profileUnits" zip entry and rebuilds them
 * on import. Export walks each profile's unit list and tags every unit record with its owning
 * profile. Import creates each unit, resolves its global unit by name, then finds the owning
 * equipment profile by its branch profile and equipment profile names and appends the unit to that
 * profile's list. Because of these name lookups, global units and equipment profiles have to exist
 * before units are imported. Import and deleteOldData run in new transactions and log failures
 * instead of throwing.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.ProfileUnitJpaExport;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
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
public class ProfileUnitExportManagerBean {

	public static final String PROFILE_UNITS = "profileUnits";
	
	@EJB
	private ProfileUnitDao profileUnitDao;
	
	@EJB 
	private EquipmentProfileDao equipmentProfileDao;
	
	@EJB
	private GlobalUnitDao globalUnitDao;
	
	public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
		this.equipmentProfileDao = equipmentProfileDao;
	}
	
	public void setGlobalUnitDao(GlobalUnitDao globalUnitDao) {
		this.globalUnitDao = globalUnitDao;
	}
	
	public void setProfileUnitDao(ProfileUnitDao profileUnitDao) {
		this.profileUnitDao = profileUnitDao;
	}
	
	public void exportProfileUnits(ZipOutputStream zipOutStream) throws IOException, QException {		
		//Get domain data
		List<EquipmentProfileJpa> equipmentProfileList = equipmentProfileDao.getAll();
		
		//Copy to export/import POJOs
		List<ProfileUnitJpaExport> profileUnitExportList = new ArrayList<ProfileUnitJpaExport>();
		for (EquipmentProfileJpa equipmentProfile: equipmentProfileList) {
			exportProfileUnitForEquipmentProfile(equipmentProfile, profileUnitExportList);
		}	
		
		//Add to zip output stream
		ExportUtil.addZipEntryObject(zipOutStream, PROFILE_UNITS, profileUnitExportList);
	}
	
	private void exportProfileUnitForEquipmentProfile(EquipmentProfileJpa equipmentProfile, List<ProfileUnitJpaExport> profileUnitExportList) {
		// A profile whose unit list is null contributes no records.
		if (equipmentProfile.getUnits() != null) {
			for (ProfileUnitJpa profileUnit: equipmentProfile.getUnits()) {
				profileUnitExportList.add(new ProfileUnitJpaExport(profileUnit, equipmentProfile));
			}
		}		
	}

	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importProfileUnits(String importDir, ExportImportLogger importLogger) {
		//Loop through list and try to insert one by one
		String component = null;
		// A failure at any record ends the loop and is logged with that unit's name. No success
		// count is logged, and a null result from the reader creates and logs nothing.
		try {
			//Create domain object for import
			ProfileUnitJpaExport[] profileUnitExportList = ExportUtil.getImportFromZipFile(
					importDir, PROFILE_UNITS, ProfileUnitJpaExport[].class);
			if (profileUnitExportList != null) {
				int count = 0;
				for (int i = 0; i < profileUnitExportList.length; ++i) {
					ProfileUnitJpaExport profileUnitExport = profileUnitExportList[i];
					
					component = profileUnitExport.getName();
					ProfileUnitJpa profileUnit = makeJpaObject(profileUnitExport);
					profileUnitDao.create(profileUnit);
					
					// The profile is found by the two names stored in the record at export. If
					// this returns null, addUnitToEquipmentProfile throws on getUnits, and the
					// catch below logs the failure.
					EquipmentProfileJpa equipmentProfile = equipmentProfileDao.getEquipmentProfile(
							profileUnitExport.getBranchProfileName(), profileUnitExport.getEquipmentProfileName());
					// Links the created unit to its profile by adding it to the profile's unit
					// list.
					addUnitToEquipmentProfile(equipmentProfile, profileUnit);
					++count;
				}
				importLogger.logSuccess("Equipment Units", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Equipment Units", component, e);
		}
	}
	
	private void addUnitToEquipmentProfile(EquipmentProfileJpa equipmentProfile, ProfileUnitJpa profileUnit) {
		// A profile with a null list gets a new list holding only this unit; otherwise the unit is
		// appended to the existing list.
		if (equipmentProfile.getUnits() == null) {
			List<ProfileUnitJpa> profileUnitList = new ArrayList<ProfileUnitJpa>();
			profileUnitList.add(profileUnit);
			equipmentProfile.setUnits(profileUnitList);
		} else {
			equipmentProfile.getUnits().add(profileUnit);
		}
	}

	public ProfileUnitJpa makeJpaObject(ProfileUnitJpaExport export) throws QException {
		ProfileUnitJpa profileUnit = new ProfileUnitJpa();
		
		profileUnit.setName(export.getName());
		profileUnit.setDescription(export.getDescription());
		// The global unit is resolved by name, because the record holds names rather than ids.
		GlobalUnitJpa globalUnit = globalUnitDao.getGlobalUnit(export.getGlobalUnitName());
		profileUnit.setGlobalUnit(globalUnit);
		
		return profileUnit;
	}
	
	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void deleteOldData(ExportImportLogger importLogger) {
		try {
			profileUnitDao.deleteAll();
		} catch (Exception e) {
			importLogger.logFailure("Profile Units", e);
		}
	}

}
