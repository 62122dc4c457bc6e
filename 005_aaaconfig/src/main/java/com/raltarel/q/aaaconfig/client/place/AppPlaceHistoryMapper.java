/*
 * Maps user, role and LDAP group places to history tokens and back through the listed tokenizers,
 * with GWT generating the mapper.
 */
package com.raltarel.q.aaaconfig.client.place;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;

@WithTokenizers({UserPlace.Tokenizer.class, RolePlace.Tokenizer.class, LDAPGroupPlace.Tokenizer.class})
public interface AppPlaceHistoryMapper extends PlaceHistoryMapper {
}
