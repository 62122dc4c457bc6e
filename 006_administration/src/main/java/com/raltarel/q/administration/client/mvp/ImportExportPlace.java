/*
 * Stateless place for the import/export page; its tokenizer ignores the incoming token and always
 * writes "edit", giving "importExport:edit".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class ImportExportPlace extends Place {
    @Prefix("importExport")
    public static class Tokenizer implements PlaceTokenizer<ImportExportPlace> {
        @Override
        public ImportExportPlace getPlace(String token) {
            return new ImportExportPlace();
        }

        @Override
        public String getToken(ImportExportPlace place) {
            return "edit";
        }
    }
    
}
