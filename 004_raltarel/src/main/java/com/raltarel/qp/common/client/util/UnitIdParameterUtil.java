package com.raltarel.qp.common.client.util;

import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

import java.util.ArrayList;
import java.util.List;

public abstract  class UnitIdParameterUtil {

	/**
	 * Returns a list of unit names.
	 * When only one name is wanted, the list holds just the base name.
	 * @param baseName the base name parameter.
	 * @param currentParameters the current parameters .
	 * @param wantedParameters the wanted number of names.
	 * @return the unit names.
	 */
	static public List<String> getUnitIdentifierNames(String baseName, Integer currentParameters, Integer wantedParameters) {
		List<String> names = new ArrayList<String>();
		Integer firstInternalId;
		// A single wanted name is returned bare, with no number suffix.
		if (wantedParameters.intValue() == 1) {
			names.add(baseName);
			return names;
		}
		else {
			firstInternalId = currentParameters + 1;
		}
		// Names cover only the count beyond currentParameters, e.g. current 2 and wanted 5 give
		// ids 3 to 5, "Base 3" to "Base 5"; if wanted is not more than current the list is empty.
		Integer currentLastInternalId =firstInternalId + wantedParameters - currentParameters -1;
		
		for (Integer i = firstInternalId; i <= currentLastInternalId; i++) {
			String nameItem = getNameForUnit(baseName, i);
			names.add(nameItem);
		}
		return names;
	}

	/**
	 * @param baseName
	 * @param offset
	 * @return the base name followed by the offset.
	 */
	public static String getNameForUnit(String baseName, Integer offset) {
		// A null offset still appends the space, giving "Base ".
		return baseName + " " + (offset != null ? offset.toString() : "");
	}

	/**
	 * @param unitIdentifierNames
	 * @param identifierOffset
	 * @return
	 */
	static public List<UnitIdentifierUI> getUnitIdentifiers(List<String> unitIdentifierNames, Integer identifierOffset) {
		List<UnitIdentifierUI> parameters = new ArrayList<UnitIdentifierUI>();
		// Rows are numbered from identifierOffset + 1 and every identifier gets logic id 0.
		int tableRow = identifierOffset + 1;
		for (String unitIdParameterName : unitIdentifierNames) {
			UnitIdentifierUI unitIdentifier = getUnitIdentifer(unitIdParameterName, 0, tableRow);
			tableRow++;
			parameters.add(unitIdentifier);
		}
		return parameters;
	}

	/**
	 * @param identifiers
	 * 
	 * @param rowOffset number of rows already added to table.
	 */
	public static void appendUnitIdentifierLabelAndDescription(List<UnitIdentifierUI> identifiers, int rowOffset) {
		for (UnitIdentifierUI unitIdParameter : identifiers) {
			// Incrementing first gives the first identifier row rowOffset + 1, matching
			// getUnitIdentifiers.
			rowOffset++;
			appendUnitIdentifierLabelAndDescription(unitIdParameter, rowOffset);
		}
	}

	/**
	 * @param identifier
	 * @param tableRow
	 */
	public static void appendUnitIdentifierLabelAndDescription(UnitIdentifierUI identifier, int tableRow) {
		identifier.setLabel("Unit " + tableRow);
		identifier.setDescription("Identifier for unit #" + tableRow);
	}

	/**
	 * @param name
	 * @param logicId
	 * @param tableRow
	 * @return
	 */
	public static UnitIdentifierUI getUnitIdentifer(String name, int logicId, int tableRow) {
		UnitIdentifierUI identifier = new UnitIdentifierUI();
		identifier.setName(name);
		identifier.setLogicId(logicId);
		appendUnitIdentifierLabelAndDescription(identifier, tableRow);
		return identifier;
	}
	
	static public String getSingleIdentifierName(String identifierName, String defaultUnitName) {
		// Only a name exactly equal to the default name plus " 1" loses that suffix, e.g. "Unit 1"
		// becomes "Unit" while "Unit 12" is unchanged.
		String singleUnitIdentifierName = defaultUnitName + " 1";
		if (identifierName.equals(singleUnitIdentifierName)) {
			return identifierName.substring(0, identifierName.length()-2 );
		}
		
		return identifierName;
	}
}
