/*
 * Holds the branch profile whose equipment profiles are shown. Under the "EquipmentProfiles"
 * prefix, the tokenizer writes the id as "list:branchProfile=N" and reads it back from the query
 * part of the token.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class EquipmentProfilePlace extends Place {
	
	/**
	 * This id is required for the round trip. If it is null, getToken writes "branchProfile=null",
	 * which getPlace cannot parse back.
	 */
	private Integer selectedBranchProfile;

	public EquipmentProfilePlace(Integer selectedBranchProfile) {
		this.selectedBranchProfile = selectedBranchProfile;
	}

	public Integer getSelectedBranchProfile() {
		return selectedBranchProfile;
	}


	
	@Prefix("EquipmentProfiles")
	public static class Tokenizer implements PlaceTokenizer<EquipmentProfilePlace> {
		private static final String BRANCH_PROFILE = "branchProfile";
		
		@Override
		public EquipmentProfilePlace getPlace(String token) {
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// The token must carry a numeric branchProfile value, otherwise parseInt throws
			// NumberFormatException. The action word is not read, so only the parameter matters.
			Integer branchProfileId = Integer.parseInt(params.get(BRANCH_PROFILE));
			return new EquipmentProfilePlace(branchProfileId);
		}

		@Override
		public String getToken(EquipmentProfilePlace place) {
			// The action is fixed as "list". For example, profile 4 gives "list:branchProfile=4".
			return "list:" + BRANCH_PROFILE + "=" + place.getSelectedBranchProfile();
		}
		
	} 

}
