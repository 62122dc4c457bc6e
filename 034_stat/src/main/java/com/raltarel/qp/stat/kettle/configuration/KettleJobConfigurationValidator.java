/*
 * Checks one KettleJob definition and throws KettleJobValidationException on the first rule it
 * breaks. The rules cover a non-blank filename, named events, and no mix of typed and untyped
 * events with the same name. Threshold settings depend on whether events exist, the job file must
 * exist in the folder or on the classpath, and its extension must be .ktr or .kjb.
 * validateKettleJob may also change the job by giving it a default event threshold.
 */
package com.raltarel.qp.stat.kettle.configuration;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class KettleJobConfigurationValidator {

    public void validateKettleJob(KettleJob kettleJob) throws KettleJobValidationException {
        if (kettleJob == null) {
            throw new KettleJobValidationException("job must not be null");
        }
        if (StringUtils.isBlank(kettleJob.getFilename())) {
            throw new KettleJobValidationException("job filename must be specified");
        }
        if (kettleJob.getEvents() != null) {
            validateKettleJobEvents(kettleJob.getEvents(), kettleJob.getFilename());
        }
        // Jobs without events can only run on time, so they need the minute threshold and must not
        // carry an event-count threshold.
        if (kettleJob.getEvents() == null || kettleJob.getEvents().isEmpty()) {
            if (kettleJob.getMaxTimeInMinutesBeforeProcessing() == null) {
                throw new KettleJobValidationException("Configuration MUST specify the \"max-time-before-processing\" " +
                        "setting for jobs that have no events defined.");
            }
            if (kettleJob.getMaxEventsBeforeProcessing() != null) {
                throw new KettleJobValidationException("Configuration MUST NOT specify the \"max-events-before-processing\" " +
                        "setting for jobs that have no events defined.");
            }
        } else if (kettleJob.getMaxEventsBeforeProcessing() == null &&
                kettleJob.getMaxTimeInMinutesBeforeProcessing() == null) {
            kettleJob.setMaxEventsBeforeProcessing(1);
        }
    }

    public void validateKettleJobEvent(KettleJobEvent jobEvent) throws KettleJobValidationException {
        if (jobEvent == null) {
            throw new KettleJobValidationException("job event must not be null");
        }
        if (StringUtils.isBlank(jobEvent.getName())) {
            throw new KettleJobValidationException("job event name must be specified");
        }
    }

    /**
     * Example: events a (untyped) and a with type VISIT fail; a with VISIT plus a with STAFF pass.
     */
    private void validateKettleJobEvents(List<KettleJobEvent> jobEvents, String jobName) throws KettleJobValidationException {
        Set<String> unclassifiedEventNames = getUnclassifiedEventNames(jobEvents);
        for (KettleJobEvent event : jobEvents) {
            validateKettleJobEvent(event);
            if (event.getEventType() != null && unclassifiedEventNames.contains(event.getName())) {
                String error = "Cannot mix event definitions with event-type and event definitions without event-type for the same event. " +
                        "Offending event definition: " + event.getName() + " for job: " + jobName;
                throw new KettleJobValidationException(error);
            }
        }

    }

    /**
     * Null events are skipped here; validateKettleJobEvent rejects them in the following loop.
     */
    private Set<String> getUnclassifiedEventNames(List<KettleJobEvent> events) {
        Set<String> eventNames = new HashSet<String>();
        for (KettleJobEvent event : events) {
            if (event != null && event.getEventType() == null) {
                eventNames.add(event.getName());
            }
        }
        return eventNames;
    }

    /**
     * Structural checks run first, then the file existence check, then the extension check, so a
     * missing file is reported before a wrong extension.
     */
    public void validateKettleJobFile(String pathToConfigFiles, KettleJob job) throws KettleJobValidationException {
        validateKettleJob(job);
        String fullPath = pathToConfigFiles;
        if (!fullPath.endsWith(File.separator)) {
            fullPath += File.separator;
        }
        fullPath += job.getFilename();
        boolean exist = new File(fullPath).exists();
        if (!exist) {
            // Fall back to a classpath resource
            URL resourceURL = ClassLoader.getSystemResource(job.getFilename());
            if (resourceURL == null || !toFile(resourceURL).exists()) {
                throw new KettleJobValidationException("Kettle job file does not exist. File: " + job.getFilename());
            }
        }
        validateJobFileEnding(job.getFilename());
    }

    /**
     * toURI throws for URLs that are not valid URIs; the raw URL path is then used as it stands.
     */
    static File toFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (Exception e) {
            return new File(url.getPath());
        }
    }

    protected void validateJobFileEnding(String fileName) throws KettleJobValidationException {
        // Case-sensitive, so a name ending in .KTR is rejected.
        if (!fileName.endsWith(".ktr") && !fileName.endsWith(".kjb")) {
            throw new KettleJobValidationException("Kettle job file does not end with .kjb or .ktr. " +
                    "Unknown file format. File: " + fileName);
        }
    }
}
