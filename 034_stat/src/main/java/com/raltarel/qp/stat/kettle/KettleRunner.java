package com.raltarel.qp.stat.kettle;

import com.raltarel.qp.exception.QException;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.exception.KettleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for running kettle transformations/jobs.
 */
public class KettleRunner {

    private static final Logger log = LoggerFactory.getLogger(KettleRunner.class);
    private static final String TRANSFORMATION_FILE_SUFFIX = ".ktr";
    private static final String JOB_FILE_SUFFIX = ".kjb";

    /**
     * The hostname property is set before the environment is initialised. If the environment fails
     * to start, the runner cannot be constructed.
     */
    public KettleRunner() {
        try {
            System.setProperty("KETTLE_SYSTEM_HOSTNAME", "localhost");
            KettleEnvironment.init(false);
        } catch (KettleException e) {
            log.error("Error initializing kettle environment. Error: " + e.getMessage(), QException.getQPStackTrace(e));
            throw new RuntimeException("Error when initializing kettle environment. Error: " + e.getMessage());
        }
    }

    /**
     * Starts a kettle transformation/job.
     *
     * @param operationFileFullPath kettle transformation file (kjb or ktr) to be started
     * @param parameters            Plain transformation parameters that is used to interact with the executable
     * @param timeoutInSeconds      in how many seconds operator get cancelled if still running
     * @return status code from the running executable
     * @throws KettleRunnerException if the operation file is missing or has an unknown extension, or the run fails
     */
    public int run(String operationFileFullPath, Map<String, String> parameters, Integer timeoutInSeconds) throws KettleRunnerException {

        // Validation comes first, so a blank or missing path fails before any executor is chosen.
        validateOperationFile(operationFileFullPath);

        KettleOperationExecutor executor = null;
        // The extension check is case-sensitive, so a file ending in ".KTR" or ".KJB" is rejected
        // as unknown.
        if (operationFileFullPath.endsWith(TRANSFORMATION_FILE_SUFFIX)) {
            executor = new KettleTransformationExecutor();
        } else if (operationFileFullPath.endsWith(JOB_FILE_SUFFIX)) {
            executor = new KettleJobExecutor();
        } else {
            throw new KettleRunnerException("File extension of kettle operation [" + operationFileFullPath + "] is not known. "
                    + "Known extensions: " + TRANSFORMATION_FILE_SUFFIX + " " + JOB_FILE_SUFFIX);
        }

        return executor.run(operationFileFullPath, parameters, timeoutInSeconds);
    }

    private void validateOperationFile(String operationFileFullPath) throws KettleRunnerException {
        // Blank covers null, empty and whitespace-only paths.
        if (StringUtils.isBlank(operationFileFullPath)) {
            throw new KettleRunnerException("Kettle job/transformation filename must be specified");
        }
        File file = new File(operationFileFullPath);
        if (!file.exists()) {
            throw new KettleRunnerException("Kettle job/transformation does not exist. File: " + file.getAbsolutePath());
        }
    }
}
