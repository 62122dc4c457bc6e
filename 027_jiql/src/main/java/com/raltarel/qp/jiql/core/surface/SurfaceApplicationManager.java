package com.raltarel.qp.jiql.core.surface;

import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlSurfaceApplicationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for managing surface application. 
 * Surface application defines how a customer experience looks like.
 * 
 */
public interface SurfaceApplicationManager {

	/**
	 * Get a list of resource files used in the GUI Surface application.
	 * Resources can be images or audio files.
	 * @return a set of resource file names
	 */
	public Set<String> getSurfaceApplicationContent() throws QException;
	
	/**
	 * Gets a list of font files used in the surface applications.
	 * The files are used to achieve fonts used in the user interface.
	 * @return a set of font file names.
	 */
	public Set<String> getSurfaceApplicationFontContent() throws QException; 
	
	/**
	 * Get the surface application XML from central server
	 * @param surfaceApplicationName the name of the application to get
	 * @return a JiqlSurfaceApplicationXmlV2 object
	 */
	public JiqlSurfaceApplicationXmlV2 getSurfaceApplicationFromCentral(String surfaceApplicationName) throws QException;

	/**
	 * Get the unit from central
	 * @param unitId the id of the unit to get
	 * @return a JiqlUnitXml object
	 */
	JiqlUnitXml getUnitFromCentral(String unitId) throws QException;
	
	/**
	 * Get all available surface applications
	 * @return a list of surface applications
	 */
	public List<JiqlSurfaceApplicationJpa> getAll() throws QException;
	
	/**
	 * Delete an existing surface application
	 * @param id the id of the surface application to delete
	 */
	public void deleteById(Integer id) throws QException;

	/**
	 * Update an existing surface application
	 * @param dto surface application to update
	 */
	public void update(JiqlSurfaceApplicationJpa dto) throws QException;
	
	/**
	 * Create a new surface application
	 * @param surfaceApplication surface application to create
	 */
	public void create(JiqlSurfaceApplicationJpa surfaceApplication) throws QException;
	
	/**
	 * Get a surface application by id
	 * @param id the id of the surface application to look for
	 * @return the surface application
	 */
	public JiqlSurfaceApplicationJpa findById(Integer id) throws QException;
	
	/**
	 * Get a map with the last modified times for all surface applications
	 * @return a map with the last modified times
	 */
	public Map<Integer, Date> getSurfaceAppModifiedTimes() throws QException;
	
	/**
	 * Get a list of widgets used in surface applications
	 * @return a set of widget identifiers
	 */
	public Set<String> getSurfaceApplicationWidgets() throws QException;
	
	/**
	 * Get a service from central.
	 * @param serviceId the original id of the service to get
	 */
	public JiqlServiceXml getServiceFromCentral(Integer serviceId) throws QException;
	
	/**
	 * Get a surface application from central.
	 * @param applicationId the id of the surface application to get
	 */
	public JiqlSurfaceApplicationJpa getSurfaceApplicationFromCentral(Long applicationId) throws QException;

	/**
	 * Deletes the given entity through the DAO, while deleteById takes only the id.
	 */
	void delete(JiqlSurfaceApplicationJpa jiqlSurfaceApplicationJpa) throws QException;
}
