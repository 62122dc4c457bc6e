/*
 * A stateless place for the branch publish screen. Under the "BranchPublish" prefix, its tokenizer
 * writes "list" and builds a new place from any token it is given.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class BranchPublishPlace extends Place {
	
	@Prefix("BranchPublish")
	public static class Tokenizer implements PlaceTokenizer<BranchPublishPlace> {

	
		@Override
		public BranchPublishPlace getPlace(String token) {
			// The token is not inspected, so any text after the prefix gives the same place.
			return new BranchPublishPlace();
		}
	
		@Override
		public String getToken(BranchPublishPlace place) {
			return "list";
		}
		
	} 
}
