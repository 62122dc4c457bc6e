/*
 * Declares the history mapper GWT generates from the listed tokenizers, linking each @Prefix to
 * its place. Places with no tokenizer listed here, such as WidgetDeviceMappingPlace and
 * WidgetWhitelistPlace, cannot be written to or restored from history tokens.
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;

@WithTokenizers({GlobalUnitListPlace.Tokenizer.class, LicensePlace.Tokenizer.class, ImportExportPlace.Tokenizer.class, WidgetAdministrationPlace.Tokenizer.class, AgentPlace.Tokenizer.class, AgentProfilePlace.Tokenizer.class, ParameterPlace.Tokenizer.class, MarkTypePlace.Tokenizer.class})

public interface AppPlaceHistoryMapper extends PlaceHistoryMapper {
}
