/*
 * Contract for objects that serialize themselves to a JSON string, exposing Jackson's generation
 * and mapping exceptions along with IOException.
 */
package com.raltarel.qp.core.export;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public interface Exportable {

    String exportAsJson() throws JsonGenerationException, JsonMappingException, IOException;
}
