/*
 * Plain bean with an outcome value and a list of missing file names; response starts null and the
 * list starts empty.
 */
package com.raltarel.q.administration.servlet;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON answer to an agent profile upload: the outcome and the files the archive lacks.
 */
public class AgentProfileUpdateResponse {

    public enum Response {
        /**
         * Response values are the outcomes an upload can report.
         */
        ACCEPTED_FORMAT, INVALID_FORMAT, ERROR_EXTRACTING
    }

    private Response response;
    /**
     * Starts empty, so an answer with nothing missing carries an empty list, not null; the setter
     * may replace it.
     */
    private List<String> missingFiles = new ArrayList<>();

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public List<String> getMissingFiles() {
        return missingFiles;
    }

    public void setMissingFiles(List<String> missingFiles) {
        this.missingFiles = missingFiles;
    }
}
