/*
 * Reads the stat job configuration XML into a list of KettleJob through JAXB, validates each job,
 * and answers which jobs are tied to an event name and type. load reads the file from the
 * configured folder and falls back to the classpath copy under stat-jobs/. update reads only the
 * classpath copy, and at most once per 30 minutes. Each successful parse clears the event map,
 * which getKettleJobs rebuilds lazily from the jobs then loaded. The folder path must be set,
 * through the path constructor or setConfigurationFilesPath, before load, because both the file
 * lookup and job validation use it.
 */
package com.raltarel.qp.stat.kettle.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KettleJobConfiguration {

    private Logger log = LoggerFactory.getLogger(getClass());

    private static final String DEFAULT_KETTLE_JOB_CONFIG_FILE_NAME = "stat-jobs.xml";
    /**
     * Milliseconds since the epoch, so the first update after the path constructor always finds
     * the last fetch more than 30 minutes old.
     */
    private static final int BEGINNING_OF_TIME = 0;
    private static final int MIN_NUMBER_OF_MINUTES_BETWEEN_FETCHING_OF_CONFIGURATION = 30;
    /**
     * Only update moves this to the current time; load leaves it untouched.
     */
    public DateTime configurationFileLastFetchedTimeStamp;
    private String kettleJobFolderPath;

    /**
     * JAXB root type whose job children become the job list.
     */
    @XmlRootElement(name = "kettle-jobs")
    private static final class KettleJobsRootElement {
        private List<KettleJob> jobs;

        public List<KettleJob> getJobs() {
            return jobs;
        }

        @XmlElement(name = "job")
        public void setJobs(List<KettleJob> jobs) {
            this.jobs = jobs;
        }


    }

    private String kettleJobConfigFileName = DEFAULT_KETTLE_JOB_CONFIG_FILE_NAME;

    private KettleJobsRootElement kettleJobs;

    private KettleJobConfigurationValidator validator = new KettleJobConfigurationValidator();

    /**
     * Keys are either a bare event name or name plus ':' plus type name. Null means the map is
     * rebuilt on the next lookup.
     */
    private Map<String, List<KettleJob>> eventToJobMap;

    public KettleJobConfiguration() {

    }

    public KettleJobConfiguration(String configurationFilesRootPath) throws KettleJobValidationException {
        setConfigurationFilesPath(configurationFilesRootPath);
        this.configurationFileLastFetchedTimeStamp = new DateTime(BEGINNING_OF_TIME);
    }




    public void load() throws KettleJobValidationException{

        try {
            Class<KettleJobsRootElement> rootType = KettleJobsRootElement.class;
            // Uses the file in the configured folder when it exists, otherwise the classpath
            // resource stat-jobs/ followed by the file name.
            File xmlFile = createFileForConsumption(this.kettleJobFolderPath);
            FileInputStream xmlStream = new FileInputStream(xmlFile);
            JAXBContext context = JAXBContext.newInstance(KettleJobsRootElement.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            // Parsed through a reader with DTDs and external entities switched off, then cast to
            // the private root type.
            this.kettleJobs = rootType.cast(unmarshaller.unmarshal(createSafeReader(xmlStream)));
            // A file without job elements yields an empty list, so validateJobs, getConfiguredJobs
            // and the map builder never see null.
            sanitizeNullKettleJobDefinitions(kettleJobs);
            // The new job list is assigned before validation, so it stays in place even when
            // validateJobs then throws.
            this.eventToJobMap = null;
            validateJobs(kettleJobs.getJobs());

        } catch (UnmarshalException e) {
            log.error("Could not read stat kettle jobs configuration file. Error: " + e.getMessage());
            throw new KettleJobValidationException("Could not parse stat kettle jobs configuration");
        } catch (Exception e) {
            log.error("Error occurred when attempting to read stat kettle jobs configuration file. Error: " + e.getMessage());
            throw new KettleJobValidationException("Could not parse stat kettle jobs configuration");
        }
    }


    public void update() throws KettleJobValidationException {

        try {
                // The timestamp is set only after a successful parse and validation, so a failed
                // update is tried again on the next call rather than after 30 minutes.
                if (!isConfigurationFileRecentlyFetched()){
                    Class<KettleJobsRootElement> rootType = KettleJobsRootElement.class;
                    // Unlike load, this never looks at the configured folder.
                    File xmlFile = createFile("stat-jobs/" + kettleJobConfigFileName);
                    FileInputStream xmlStream = new FileInputStream(xmlFile);

                    JAXBContext context = JAXBContext.newInstance(KettleJobsRootElement.class);
                    Unmarshaller unmarshaller = context.createUnmarshaller();

                    this.kettleJobs = rootType.cast(unmarshaller.unmarshal(createSafeReader(xmlStream)));
                    sanitizeNullKettleJobDefinitions(kettleJobs);
                    this.eventToJobMap = null;
                    validateJobs(kettleJobs.getJobs());
                    this.configurationFileLastFetchedTimeStamp = DateTime.now();
                }
        } catch (UnmarshalException e) {
            log.error("Could not read stat kettle jobs configuration file. Error: " + e.getMessage());
            throw new KettleJobValidationException("Could not parse stat kettle jobs configuration");
        } catch (Exception e) {
            log.error("Error occurred when attempting to read stat kettle jobs configuration file. Error: " + e.getMessage());
            throw new KettleJobValidationException("Could not parse stat kettle jobs configuration");
        }

    }

    // Reader with DTDs and external entities disabled
    private XMLStreamReader createSafeReader(FileInputStream xmlStream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return xmlInputFactory.createXMLStreamReader(xmlStream);
    }

    /**
     * Example: a fetch 10 minutes ago gives true and update does nothing; at 45 minutes, or
     * exactly 30, isShorterThan is false and the file is read again.
     */
    private boolean isConfigurationFileRecentlyFetched() {
        final Duration timeSinceLastFetch = new Duration(this.configurationFileLastFetchedTimeStamp, DateTime.now());

        return timeSinceLastFetch.isShorterThan(Duration.standardMinutes(MIN_NUMBER_OF_MINUTES_BETWEEN_FETCHING_OF_CONFIGURATION));
    }

    private void sanitizeNullKettleJobDefinitions(KettleJobsRootElement kettleJobs) {
        if (kettleJobs.getJobs() == null) {
            kettleJobs.setJobs(new ArrayList<KettleJob>());
        }
    }

    /**
     * Each job goes through the validator against the folder path before the duplicate check. Two
     * jobs with file name a.ktr fail on the second one.
     */
    private void validateJobs(List<KettleJob> jobs) throws KettleJobValidationException {
        if (jobs != null) {
            Set<String> jobFileNames = new HashSet<String>();
            for (KettleJob job : jobs) {
                validator.validateKettleJobFile(this.kettleJobFolderPath, job);
                if (jobFileNames.contains(job.getFilename())) {
                    String error = "Multiple occurrences of job definition " + job.getFilename();
                    log.error(error);
                    throw new KettleJobValidationException(error);
                }
                jobFileNames.add(job.getFilename());
            }
        }
    }

    private File createFileForConsumption(String kettleJobsFolderPath) throws KettleJobValidationException {
        // Plain concatenation; it relies on setConfigurationFilesPath having ended the folder path
        // with a separator.
        File retFile = new File(kettleJobsFolderPath + kettleJobConfigFileName);
        log.debug("Kettle job configuration file: " + retFile.getAbsolutePath());
        if (!retFile.exists()) {
           retFile = createFile("stat-jobs/" + kettleJobConfigFileName);
        }
        return retFile;
    }

    /**
     * Resolves the path through this class's class loader and turns the URL into a File; a missing
     * resource throws.
     */
    private File createFile(String filePath) throws KettleJobValidationException {
        URL classLoadedConfigFile = getClass().getClassLoader().getResource(filePath);
        if (classLoadedConfigFile != null) {
            return KettleJobConfigurationValidator.toFile(classLoadedConfigFile);
        }
        throw new KettleJobValidationException("Kettle job file does not exist. File: " + filePath);
    }

    public void setConfigurationFilesPath(String pathToConfigFiles) throws KettleJobValidationException {
        this.kettleJobFolderPath = pathToConfigFiles;
        // Ensures a trailing separator, so the folder path can be joined directly with file names.
        this.kettleJobFolderPath = new KettlePathUtil().endWithSeparator(kettleJobFolderPath);
    }


    /**
     * Precondition: load or update has run, otherwise kettleJobs is null. Returns the held list
     * itself.
     */
    public List<KettleJob> getConfiguredJobs() {
        return kettleJobs.getJobs();
    }

    /**
     * Example: a job with event visitEnd of type VISIT is stored under visitEnd:VISIT, and a job
     * with an untyped visitEnd under visitEnd. A lookup with visitEnd and VISIT returns the typed
     * matches first, then the untyped ones. eventType must not be null, because getCompositeKey
     * calls name() on it.
     */
    public List<KettleJob> getKettleJobs(String eventName, KettleJobEventType eventType) {
        // The map is built on the first lookup from the jobs loaded at that time, and kept until
        // the next load or update.
        if (eventToJobMapIsUninitialized()) {
            initializeEventToJobMap();
        }

        String compositeKey = getCompositeKey(eventName, eventType);

        // A new list on every call, so callers may change it without touching the map.
        List<KettleJob> jobs = new ArrayList<KettleJob>();
        if (eventToJobMap.containsKey(compositeKey)) {
            jobs.addAll(eventToJobMap.get(compositeKey));
        }
        if (eventToJobMap.containsKey(eventName)) {
            jobs.addAll(eventToJobMap.get(eventName));
        }
        return jobs;
    }

    private boolean eventToJobMapIsUninitialized() {
        return eventToJobMap == null;
    }

    /**
     * A job is added once under the key of each of its events, so a job with two events appears in
     * two lists.
     */
    private void initializeEventToJobMap() {
        Map<String, List<KettleJob>> configurationMap = new HashMap<String, List<KettleJob>>();
        List<KettleJob> jobs = getConfiguredJobs();
        if (jobs != null) {
            for (KettleJob kettleJob : jobs) {
                if (kettleJob.getEvents() != null) {
                    for (KettleJobEvent event : kettleJob.getEvents()) {
                        String key = getEventKey(event);
                        if (!configurationMap.containsKey(key)) {
                            configurationMap.put(key, new ArrayList<KettleJob>());
                        }
                        configurationMap.get(key).add(kettleJob);
                    }
                }
            }
        }
        eventToJobMap = configurationMap;
    }

    /**
     * Events without a type use the bare name, so they match lookups of any type for that name.
     */
    private String getEventKey(KettleJobEvent event) {
        String key = event.getName();

        if (event.getEventType() != null) {
            key = getCompositeKey(event.getName(), event.getEventType());
        }
        return key;
    }

    private String getCompositeKey(String eventName, KettleJobEventType eventType) {
        return eventName + ":" + eventType.name();
    }

    /**
     * Takes effect only for later load or update calls.
     */
    protected void setKettleJobConfigFileName(String kettleJobConfigFileName) {
        this.kettleJobConfigFileName = kettleJobConfigFileName;
    }
}
