/*
 * Holds the branch profile whose queue profile is edited. Under the "QueueProfile" prefix, the
 * tokenizer always writes "edit:branchProfile=N" and reads back only the numeric parameter.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class QueueProfilePlace extends Place {

	/**
	 * This id is needed for the round trip. A null value is written as "branchProfile=null", and
	 * getPlace cannot parse it back.
	 */
	private Integer selectedBranchProfileId;
	
	public QueueProfilePlace(Integer selectedBranchProfileId) {
		this.selectedBranchProfileId = selectedBranchProfileId;
	}
	public Integer getSelectedBranchProfileId() {
		return selectedBranchProfileId;
	}


	@Prefix("QueueProfile")
	public static class Tokenizer implements PlaceTokenizer<QueueProfilePlace> {
		private static final String PARAM_BRANCH_PROFILE_ID = "branchProfile";

		@Override
		public QueueProfilePlace getPlace(String token) {
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// The action word is not read, so the edit prefix is only cosmetic. A missing or
			// non-numeric branchProfile value makes parseInt throw NumberFormatException.
			Integer selectedBranchProfileId = Integer.parseInt(params.get(PARAM_BRANCH_PROFILE_ID));
			return new QueueProfilePlace(selectedBranchProfileId);
		}

		@Override
		public String getToken(QueueProfilePlace place) {
			// For example, profile 9 gives "edit:branchProfile=9".
			return "edit" + ":" + PARAM_BRANCH_PROFILE_ID + "=" + place.getSelectedBranchProfileId();
		}
		
	} 
}
