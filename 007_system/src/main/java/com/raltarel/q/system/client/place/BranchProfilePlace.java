/*
 * A parameterless place for the branch profile list. Its tokenizer always writes "list" under the
 * "BranchOperationProfiles" prefix and ignores the token when reading.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class BranchProfilePlace extends Place {
	
	@Prefix("BranchOperationProfiles")
	public static class Tokenizer implements PlaceTokenizer<BranchProfilePlace> {

		@Override
		public BranchProfilePlace getPlace(String token) {
			// Every token maps to a new place with no state, so any token text after the prefix is
			// accepted.
			return new BranchProfilePlace();
		}

		@Override
		public String getToken(BranchProfilePlace place) {
			return "list";
		}
		
	} 

}
