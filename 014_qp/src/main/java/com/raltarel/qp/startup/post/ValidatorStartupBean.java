/*
 * At container startup, looks for a conf/testdata folder under the QP_HOME system property and,
 * when it holds exactly one XML file and the validator is not yet initialized, parses that file
 * into a ValidationConfiguration and passes it to the validator to create data. Startup continues
 * either way, because every Throwable raised while doing this is caught and logged rather than
 * rethrown.
 */
package com.raltarel.qp.startup.post;

import com.raltarel.qp.cfm.init.CFMApplicationInitManagerSingleton;
import com.raltarel.qp.se.init.SurfaceEditorApplicationInitManagerSingleton;
import com.raltarel.qp.validation.Validator;
import com.raltarel.qp.validation.config.ValidationConfigHelper;
import com.raltarel.qp.validation.config.ValidationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container creates this bean eagerly at deployment, and only after PostStartupSingleton
 * exists, so validate runs in that order.
 */
@Singleton
@Startup
@DependsOn("PostStartupSingleton")
public class ValidatorStartupBean implements ValidatorStartup {
    private static final Logger log = LoggerFactory.getLogger(ValidatorStartupBean.class);
    public final static String CONF_FOLDER = "conf";
    public final static String TESTDATA_FOLDER = "testdata";

    @EJB
    Validator validator;

    @EJB
    CFMApplicationInitManagerSingleton cfmSingleton;

    @EJB
    SurfaceEditorApplicationInitManagerSingleton surfaceSingleton;

    @EJB
    PostStartupSingleton postStartupSingleton;

    @Override
    @PostConstruct
    public void validate() {

        final String qpHome = System.getProperty("QP_HOME");
        // Decides whether the finally block reports completion; it is set only once the testdata
        // folder is found, and cleared when the validator turns out to be initialized already.
        boolean isTestData = false;

        if (qpHome == null) {
            log.warn("No {} environment variable set, cannot check if testdata generation should run", "QP_HOME");
        }

        try {
            // For example, QP_HOME=/opt/qp gives /opt/qp/conf/testdata on a system whose separator
            // is a slash.
            final File dir = new File(qpHome + File.separator + CONF_FOLDER + File.separator + TESTDATA_FOLDER);
            if (dir == null || !dir.exists()) {
                log.debug("No validation at startup requested, {} folder does not exist.", dir.getAbsolutePath());
                return;
            }

            isTestData = true;

            // Check there's only one .xml file, if not, ignore testdata generation.
            final File[] listFiles = dir.listFiles();
            // listFiles may be null if the path is not a readable directory; countXmlFiles treats
            // that as zero files, so the method returns before the loop below is reached.
            final int numberOfXmlFiles = countXmlFiles(listFiles);

            if (numberOfXmlFiles > 1) {
                log.error(
                        "Test data directory [{}] contains {} .xml files. Validation data generation can only run when there is a single (1) xml file in the directory.",
                        dir.getAbsolutePath(), numberOfXmlFiles);
                return;
            } else if (numberOfXmlFiles == 0) {
                log.debug("No validation at startup requested, test data .xml file was not present in {}",
                        dir.getAbsolutePath());
                return;
            }

            // With exactly one XML file confirmed above, this loop acts on that file and breaks on
            // both branches.
            for (File f : listFiles) {
                if (isXmlFile(f)) {
                    if (!validator.alreadyInitialized()) {
                        try {
                            final ValidationConfiguration configuration = loadDefinitionFromFile(f.getAbsolutePath());
                            validator.createData(configuration);
                        } catch (Throwable t) {
                            // A failure while parsing or creating data is logged with the file
                            // path, and the finally block still logs completion because isTestData
                            // stays true.
                            log.error("An error occured when creating validation data from file " + f.getAbsolutePath(),
                                    t);
                        }

                        // only try to create data from the first file we find
                        break;
                    } else {
                        log.info("Validator is already initialized.");
                        isTestData = false;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // all errors during test data generation are caught and logged
            log.warn("Something went wrong during validator startup.", t);
        } finally {
            if (isTestData) {
                log.info("Testdata generation complete.");
            }
        }
    }

    private boolean isXmlFile(File f) {
        // The name is lower-cased first, so DATA.XML and data.Xml count as XML; directories are
        // excluded even if their names end in .xml.
        return f.isFile() && (f.getName().toLowerCase().endsWith(".xml"));
    }

    private int countXmlFiles(File[] listFiles) {
        int cnt = 0;

        if (listFiles == null || listFiles.length == 0) {
            return cnt;
        }

        for (File f : listFiles) {
            if (isXmlFile(f)) {
                cnt++;
            }
        }

        return cnt;
    }

    private ValidationConfiguration loadDefinitionFromFile(String fileName) throws Exception {
        InputStream is = new FileInputStream(fileName);
        ValidationConfiguration configuration = null;
        try {
            configuration = ValidationConfigHelper.parseXml(is);
        } catch (JAXBException ioe) {
            // Only JAXB parse failures are wrapped with the file name; a missing file raises
            // FileNotFoundException straight from the stream constructor.
            throw new Exception("Unable to read file " + fileName, ioe);
        }
        return configuration;
    }

}
