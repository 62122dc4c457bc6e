/*
 * Exports every parameter of every unit of every equipment profile as the "profileUnitParameters"
 * zip entry and re-attaches them to units on import. Each exported record carries its owning unit
 * and profile, plus the names of the entities the parameter refers to, obtained from
 * UnitParameterExportUtilManagerBean. On import, the same helper turns those names back into
 * entity ids and the parameter is rebuilt around them. The parameter is then appended to the unit
 * found by branch profile, equipment profile and unit name, and that unit is updated. Units and
 * the referenced entities therefore have to be imported first.
 */
package com.raltarel.qp.cfm.export;

import com.raltarel.qp.cfm.export.domain.ProfileUnitParameterJpaExport;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.core.export.UnitParameterExportUtilManagerBean;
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
public class ProfileUnitParameterExportManagerBean {

	public static final String PROFILE_UNIT_PARAMETERS = "profileUnitParameters";
	
	@EJB 
	private EquipmentProfileDao equipmentProfileDao;
	
	@EJB
	private ProfileUnitDao profileUnitDao;
	
	@EJB
	private UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean;
	
	public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
		this.equipmentProfileDao = equipmentProfileDao;
	}
	
	public void setUnitParameterExportUtilManagerBean(UnitParameterExportUtilManagerBean unitParameterExportUtilManagerBean) {
		this.unitParameterExportUtilManagerBean = unitParameterExportUtilManagerBean;
	}

	public void exportProfileUnitParameters(ZipOutputStream zipOutStream) throws IOException, QException {		
		//Get domain data
		List<EquipmentProfileJpa> equipmentProfileList = equipmentProfileDao.getAll();
		
		//Copy to export/import POJOs
		List<ProfileUnitParameterJpaExport> profileUnitParameterExportList = new ArrayList<ProfileUnitParameterJpaExport>();
		for (EquipmentProfileJpa equipmentProfile: equipmentProfileList) {
			exportParametersForEquipmentProfile(equipmentProfile, profileUnitParameterExportList);
		}	
		
		//Add to zip output stream
		ExportUtil.addZipEntryObject(zipOutStream, PROFILE_UNIT_PARAMETERS, profileUnitParameterExportList);
	}
	
	/**
	 * Null unit lists here, and null parameter lists below, are skipped, so such profiles and
	 * units add no records.
	 */
	private void exportParametersForEquipmentProfile(EquipmentProfileJpa equipmentProfile, List<ProfileUnitParameterJpaExport> profileUnitParameterExportList) throws QException {		
		if (equipmentProfile.getUnits() != null) {
			for (ProfileUnitJpa profileUnitJpa: equipmentProfile.getUnits()) {
				exportParametersForProfileUnit(profileUnitJpa, equipmentProfile, profileUnitParameterExportList);
			}
		}		
	}

	private void exportParametersForProfileUnit(ProfileUnitJpa profileUnitJpa,
					EquipmentProfileJpa equipmentProfile,
					List<ProfileUnitParameterJpaExport> profileUnitParameterExportList) throws QException {
		if (profileUnitJpa.getParameters() != null) {
			for (UnitParameterJpa unitParameter: profileUnitJpa.getParameters()) {
				ProfileUnitParameterJpaExport unitParameterJpaExport = new ProfileUnitParameterJpaExport(unitParameter,
						profileUnitJpa, equipmentProfile);
				
				// Entity names are stored with each record because import resolves the references
				// by name.
				List<String> entityNames = unitParameterExportUtilManagerBean.getReferencedEntityNames(unitParameter);
				unitParameterJpaExport.setEntityNames(entityNames);
				profileUnitParameterExportList.add(unitParameterJpaExport);
			}
		}
	}
	
	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void importProfileUnitParameters(String importDir, ExportImportLogger importLogger) {
		//Loop through list and try to insert one by one
		String component = null;
		// Failures are logged with the name of the unit being processed, not the parameter. They
		// end the loop, and no success count is logged.
		try {
			//Create domain object for import
			ProfileUnitParameterJpaExport[] profileUnitParameterExportList = ExportUtil.getImportFromZipFile(
					importDir, PROFILE_UNIT_PARAMETERS, ProfileUnitParameterJpaExport[].class);
			if (profileUnitParameterExportList != null) {
				int count = 0;
				for (ProfileUnitParameterJpaExport profileUnitParameterExport : profileUnitParameterExportList) {
					component = profileUnitParameterExport.getProfileUnitName();
					UnitParameterJpa unitParameter = makeJpaObject(profileUnitParameterExport);					
					// The unit is located by the three names in the record. A null result would
					// make addParameterToUnit throw, and the catch below would log it.
					ProfileUnitJpa profileUnit = profileUnitDao.getProfileUnit(profileUnitParameterExport.getBranchProfileName(), profileUnitParameterExport.getEquipmentProfileName(), profileUnitParameterExport.getProfileUnitName());
					addParameterToUnit(profileUnit, unitParameter);
					// Persists the unit with its enlarged parameter list, so a unit with three
					// parameters in the file is updated three times.
					profileUnitDao.update(profileUnit);
					++count;
				}
				importLogger.logSuccess("Equipment Unit Parameters", count);
			}
		} catch (Exception e) {
			importLogger.logFailure("Equipment Unit Parameters", component, e);
		}
	}
	
	private void addParameterToUnit(ProfileUnitJpa profileUnit, UnitParameterJpa unitParameter) {
		// A null list is replaced by a new one holding only this parameter.
		if (profileUnit.getParameters() == null) {
			List<UnitParameterJpa> unitParameters = new ArrayList<UnitParameterJpa>();
			unitParameters.add(unitParameter);
			profileUnit.setParameters(unitParameters);
		} else {
			profileUnit.getParameters().add(unitParameter);
		}
	}
	
	protected UnitParameterJpa makeJpaObject(ProfileUnitParameterJpaExport jpaExport) throws QException {
		UnitParameterJpa unitParameter = new UnitParameterJpa();
		unitParameter.setEntityClass(jpaExport.getEntityClass());
		unitParameter.setEntityIds(jpaExport.getEntityIds());
		unitParameter.setIdentifier(jpaExport.getIdentifier());
		unitParameter.setValue(jpaExport.getValue());
		
		// The ids copied from the record above are replaced by ids looked up from the exported
		// entity names, scoped to the record's branch and equipment profile. The first argument is
		// passed as null.
		List<Integer> entityIds = unitParameterExportUtilManagerBean.getReferencedEntitiyIds(
				null, 
				jpaExport.getBranchProfileName(), jpaExport.getEquipmentProfileName(), 
				jpaExport.getEntityClass(), 
				jpaExport.getEntityNames());
		unitParameter.setEntityIds(entityIds);
		// Hands the parameter, its entity class and the resolved ids to the helper after entityIds
		// has already been set.
		unitParameterExportUtilManagerBean.setValueForEntityIds(unitParameter, jpaExport.getEntityClass(), entityIds);		
		
		return unitParameter;
	}
}
