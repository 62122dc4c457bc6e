/*
 * Converts branch data between server DTOs and GWT UI models in both directions, plus two paths
 * that flatten a branch into a list-row model. Parameters and units go through DtoToUiUtil and
 * UIToDtoUtil. Times reach the UI as "HH:mm" strings and come back as java.sql.Time by appending
 * zero seconds. The time zone travels as its ID string.
 */
package com.raltarel.q.system.server.mapper;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.q.system.server.rpc.util.DtoToUiUtil;
import com.raltarel.q.system.server.rpc.util.UIToDtoUtil;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.q.system.shared.domain.BranchParameterUI;
import com.raltarel.q.system.shared.domain.BranchUI;
import com.raltarel.q.system.shared.domain.BranchUnitUI;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.BranchListBranch;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.exception.QException;

import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchMapper {
	
	private static final Logger log = LoggerFactory.getLogger(BranchMapper.class);

	private DtoToUiUtil dtoToUiUtil = new DtoToUiUtil();		
	private UIToDtoUtil uiToDtoUtil = new UIToDtoUtil();

	/**
	 * Copies the connector's list entry field by field; a null argument fails on the first getter.
	 */
	public BranchListRowUI convertBranchListBranch(BranchListBranch branchDto) {
		BranchListRowUI branchUi = new BranchListRowUI();
		branchUi.setId(branchDto.getId());
		branchUi.setName(branchDto.getName());		
		branchUi.setBranchPrefix(branchDto.getBranchPrefix());
		branchUi.setAdress(branchDto.getAddress());
		branchUi.setCity(branchDto.getCity());
		branchUi.setBranchProfile(branchDto.getBranchProfileName());
		branchUi.setEquipmentProfile(branchDto.getEquipmentProfileName());
		branchUi.setEnabled(branchDto.getEnabled());		
		return branchUi;
	}
	
	/**
	 * Returns null for a null DTO rather than an empty model.
	 */
	public BranchUI fromBranchDto(BranchDTO branchDTO){

		BranchUI branchUI = null;
		if (branchDTO != null) {
			branchUI = new BranchUI();
			branchUI.setId(branchDTO.getId());
			branchUI.setName(branchDTO.getName());
			branchUI.setDescription(branchDTO.getDescription());
			branchUI.setEnabled(branchDTO.isEnabled());
			
			// Only the zone's ID string reaches the UI; toBranchDto turns it back with
			// TimeZone.getTimeZone.
			if (branchDTO.getTimeZone() != null) {
				branchUI.setTimeZone(branchDTO.getTimeZone().getID());
			}
			branchUI.setBranchParameters(dtoToUiUtil.transformBranchParameters(branchDTO.getBranchParameters()));
			branchUI.setLatitude(branchDTO.getLatitude());
			branchUI.setLongitude(branchDTO.getLongitude());
			branchUI.setMobileEnabled(branchDTO.isMobileEnabled());
			if (branchDTO.getOpeningHour() != null) {
				branchUI.setOpeningHour(getShortFormat(branchDTO.getOpeningHour()));
			}
			if (branchDTO.getClosingHour() != null) {
				branchUI.setClosingHour(getShortFormat(branchDTO.getClosingHour()));
			}
			branchUI.setBranchProfileId(branchDTO.getBranchProfileId());
			branchUI.setEquipmentProfileId(branchDTO.getEquipmentProfileId());
			branchUI.setQueueEngineId(branchDTO.getQueueEngineId());
			branchUI.setUnits(dtoToUiUtil.transformBranchUnits(branchDTO.getBranchUnits(), "branch"));
			branchUI.setBranchPrefix(branchDTO.getBranchPrefix());
		}		
		return branchUI;		
	}
	
	/**
	 * Time.toString gives "hh:mm:ss", so the first five characters drop the seconds: 08:30:00
	 * becomes "08:30".
	 */
	protected String getShortFormat(java.sql.Time time) {
		return time.toString().substring(0, 5);
	}

	/**
	 * Unlike fromBranchDto there is no null check on the argument. The branch parameter collection
	 * must be non-null because it is iterated, while null units simply become an empty list.
	 */
	public BranchDTO toBranchDto(BranchUI branchUI) throws QException {		
		BranchDTO branchDto = new BranchDTO();
		branchDto.setId(branchUI.getId());
		branchDto.setName(branchUI.getName());
		branchDto.setDescription(branchUI.getDescription());
		branchDto.setEnabled(branchUI.getEnabled());
		branchDto.setLatitude(branchUI.getLatitude());
		branchDto.setLongitude(branchUI.getLongitude());
		branchDto.setMobileEnabled(branchUI.getMobileEnabled());
		if (branchUI.getTimeZone() != null) {
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise rather than
			// failing.
			branchDto.setTimeZone(TimeZone.getTimeZone(branchUI.getTimeZone()));
		}
		branchDto.setOpeningHour(transformStringToTime((branchUI.getOpeningHour())));
		branchDto.setClosingHour(transformStringToTime(branchUI.getClosingHour()));
		branchDto.setBranchProfileId(branchUI.getBranchProfileId());
		branchDto.setEquipmentProfileId(branchUI.getEquipmentProfileId());
		branchDto.setQueueEngineId(branchUI.getQueueEngineId());
		branchDto.setBranchUnits(uiToDto(branchUI.getUnits()));
		
		Set<BranchParameterDTO> parameterDtos = new HashSet<>();
		for (BranchParameterUI branchParameter : branchUI.getBranchParameters()) {
			BranchParameterDTO parameterDto = new BranchParameterDTO();
			parameterDto.setKey(branchParameter.getKey());
			parameterDto.setValue(branchParameter.getValue());
			parameterDtos.add(parameterDto);
		}

		branchDto.setBranchParameters(parameterDtos);
		branchDto.setBranchPrefix(branchUI.getBranchPrefix());		

		return branchDto;
	}

	/**
	 * Reverses getShortFormat: "08:30" becomes "08:30:00" and then a Time. Time.valueOf throws
	 * IllegalArgumentException on text that is not in that shape, and null stays null.
	 */
	private Time transformStringToTime(String timeStr) throws QException {
		if (timeStr != null) {
			return Time.valueOf(timeStr + ":00");
		}
		return null;
	}
	
	private List<BranchUnitDTO> uiToDto(List<BranchUnitUI> units) {

		List<BranchUnitDTO> dtoList = new ArrayList<BranchUnitDTO>();

		if (units == null) {
			return dtoList;
		}

		for (BranchUnitUI ui : units) {

			BranchUnitDTO dto = new BranchUnitDTO(ui.getId(), ui.getName(), null, null);
			// UnitType.valueOf throws IllegalArgumentException unless the UI type string equals a
			// constant name exactly.
			dto.setType(UnitType.valueOf(ui.getType()));
			dto.setBranchProfileUnitId(ui.getProfileUnitId());
			dto.setDisabled(ui.getDisabled());
			dto.setNumberOfUnits(ui.getNumberOfUnits());
			dto.setParameters(uiToDtoUtil.uiParametersToDtoParameters(ui.getParameters(), "branch"));

			dto.setUnitIdentifiers(identifierUItoDTO(ui.getUnitIdentifiers()));

			dtoList.add(dto);
		}

		return dtoList;
	}
	
	private List<UnitIdentifierDTO> identifierUItoDTO(List<UnitIdentifierUI> uiIdentifiers){

		List<UnitIdentifierDTO> dtoIdentifiers = new ArrayList<>();
		// The identifier list must be non-null; each entry is copied field by field.
		for(UnitIdentifierUI uiItem : uiIdentifiers){
			UnitIdentifierDTO dtoItem = new UnitIdentifierDTO();
			dtoItem.setId(uiItem.getId());
			dtoItem.setName(uiItem.getName());
			dtoItem.setLogicId(uiItem.getLogicId());
			dtoIdentifiers.add(dtoItem);
		}
		return dtoIdentifiers;
	}
	
	/**
	 * Address and city are taken from the branch parameters keyed "label.address1" and
	 * "label.city", and other keys are ignored. Prefix and enabled are only set when present, so
	 * otherwise the row keeps its defaults.
	 */
	public BranchListRowUI dtoToRowUi(final BranchDTO dto) {
		BranchListRowUI rowUI = new BranchListRowUI();
		rowUI.setId(dto.getId());
		rowUI.setName(dto.getName());
		rowUI.setDescription(dto.getDescription());
		
		for (BranchParameterDTO bp : dto.getBranchParameters()) {
			if (bp.getKey().equals("label.address1")) {
				rowUI.setAdress(bp.getValue());
			} else if (bp.getKey().equals("label.city")) {
				rowUI.setCity(bp.getValue());
			}
		}
		rowUI.setBranchProfile(dto.getBranchProfileName());
		rowUI.setEquipmentProfile(dto.getEquipmentProfileName());
		if(dto.getBranchPrefix() != null) {
			rowUI.setBranchPrefix(dto.getBranchPrefix());
		}
		if(dto.isEnabled() != null) {
			rowUI.setEnabled(dto.isEnabled());
		}		
		return rowUI;
	}

	/**
	 * The list is copied into a HashSet because the utility takes a set, so the input order is not
	 * kept and entries that are equal collapse.
	 */
	public List<BranchParameterUI> fromBranchParameterDto(List<BranchParameterDTO> branchParameterDtos){
		return dtoToUiUtil.transformBranchParameters(new HashSet<BranchParameterDTO>(branchParameterDtos));
	}
}
