/*
 * Formats reference maps into one line of message text. Each key is written as "key:" followed by
 * its units joined by ", ", and keys are separated by "; ". For example, a profile P with units u1
 * and u2 and a profile Q with unit u3 give "P:u1, u2; Q:u3". Keys come out in whatever order the
 * map's key set yields, and an empty map gives an empty string.
 */
package com.raltarel.q.system.client.cfmprofile.util;

import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;

public class CFMEntityReferenceUtil {
	
	public static String getProfileReferences(CFMEntityReferencesUI result) { 
        StringBuilder errorMsg = new StringBuilder();
        boolean addSemicolon = false;
        for (String profile : result.getReferencedEquipmentProfileUnits().keySet()) {
            if (addSemicolon) {
                errorMsg.append("; ");
            }
            addSemicolon = true;
            errorMsg.append(profile);
            errorMsg.append(":");
            getProfileUnitReferences(result, errorMsg, profile); 
        }
        return errorMsg.toString();
	}

	private static void getProfileUnitReferences(CFMEntityReferencesUI result, StringBuilder errorMsg, String profile) {
		boolean addComma = false;
		// The key comes from this same map's key set, so the lookup is always for a present key.
		for (String unit : result.getReferencedEquipmentProfileUnits().get(profile)) {
		    if (addComma) {
		        errorMsg.append(", ");
		    }
		    errorMsg.append(unit);
		    addComma = true;
		}
	}

	public static String getBranchReferences(CFMEntityReferencesUI result) {

		StringBuilder errorMsg = new StringBuilder();
		boolean addSemicolon = false;
		for (String branch : result.getReferencedBranchProfileUnits().keySet()) {
			if (addSemicolon) {
				errorMsg.append("; ");
			}
			addSemicolon = true;
			addBranchUnitReferences(result, errorMsg, branch);
		}
		return errorMsg.toString();
	}

	private static void addBranchUnitReferences(CFMEntityReferencesUI result, StringBuilder errorMsg, String branch) {
		boolean addComma = false;
		errorMsg.append(branch);
		errorMsg.append(":");
		for (String unit : result.getReferencedBranchProfileUnits().get(branch)) {
			if (addComma) {
				errorMsg.append(", ");
			}
			errorMsg.append(unit);
			addComma = true;
		}
	}

}
