package com.raltarel.qp.validation;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.validation.config.ValidationConfiguration;

import java.util.List;
import java.util.Properties;

import javax.ejb.Local;

import org.w3c.dom.Document;

/**
 * The ValidatorBean is a stateless EJB that contains strategy methods for adding and removing
 * a default test setup for testing in a QP installation.
 * 
 *
 */
@Local
public interface Validator {

    /**
     * Check if the QP is already initialized.
     * 
     * @return true if the QP has been initialized
     * @throws QException
     *             if something goes wrong
     */
    boolean alreadyInitialized() throws QException;

    /**
     * Conditionally initialize and setup the QP in one sweep.
     * 
     * @throws QException
     */
    void createDefaultData() throws QException;

    /**
     * Initialize using a configuration.
     * @param conf a configuration for creating the data
     * @throws QException
     */
    void createData(ValidationConfiguration conf) throws QException;

    /**
     * Initialize using an Branch configuration.
     * @param configFile a BranchWs format (.zip) configuration file for creating the data
     * @throws QException
     */
    void createData(String configFile) throws QException;

    /**
     * Initialize using an XML configuration.
     * @param properties a XML configuration properties files (which is translated to a ValidationConfiguration and used to create the data
     * @throws QException
     */
    void createData(Properties properties) throws QException;

    /**
     * Initialize using an XML configuration.
     * @param xmlDoc a XML configuration document (which is translated to a ValidationConfiguration and used to create the data
     * @throws QException
     */
    void createData(Document xmlDoc) throws QException;

    /**
     * Remove QP data required for stats test
     * @throws QException
     */
    void removeStatData() throws QException;

    /**
     * Remove everything/shutdown/revert.
     * 
     * @throws QException
     *             if something goes wrong
     */
    void removeData() throws QException;

    /**
     * Run first step in removing data in the QP.
     * @throws QException
     */
    void removeDataStep1() throws QException;

    /**
     * Run second step in removing data in the QP.
     * @throws QException
     */
    void removeDataStep2() throws QException;

    /**
     * Run third step in removing data in the QP.
     * @throws QException
     */
    void removeDataStep3() throws QException;

    /**
     * Publish the Branch configuration to the branches of a branch profile.
     * @param profileId an id of an existing branch profile.
     * @throws QException
     */
    void publishBranchConfiguration(Integer profileId) throws QException;

    /**
     * Publish the Branch configuration to all branches with an id from startBranch to endBranch.
     * @throws QException
     */
    void publishBranchConfigurations(Integer startBranch, Integer endBranch, Integer sleepTimeSeconds) throws QException;
    
	/**
	 * Creates the data described by a configuration.
	 * 
	 * @param valdiationConfiguration
	 *            the configuration to handle
	 * @throws QException
	 *             If anything goes wrong with handling the flow
	 */
	List<Integer> handleDataConfiguration(ValidationConfiguration valdiationConfiguration) throws QException;
}
