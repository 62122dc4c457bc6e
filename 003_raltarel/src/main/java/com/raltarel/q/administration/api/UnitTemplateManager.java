package com.raltarel.q.administration.api;

import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view for listing, saving, parsing, finding and deleting unit templates, which are
 * stored with their XML.
 */
@Local
public interface UnitTemplateManager {
	
	/**
	 * Get All templates
	 * 
	 * @return A list of all templates
	 * @throws QException
	 */
	public List<UnitTemplateDTO> getTemplates() throws QException;

	/**
	 * Delete a template
	 * 
	 * @param templateId
	 *            Id of the template
	 * @throws QException
	 */
	public void deleteTemplate(Integer templateId) throws QException;
	
	/**
	 * Save a new template
	 * 
	 * @param templateXml
	 *            The template xml
	 * @throws QException
	 */
	public void saveTemplate(String templateXml)  throws QException;
	
	/**
	 * Parse the xml of a unit template
	 * 
	 * @param templateXml
	 *            The template xml
	 * @return The parsed UnitXml
	 * @throws QException
	 */
	public UnitXml parseUnitTemplate(String templateXml)  throws QException;
	
	/**
	 * Save a new template
	 * @param unitXml
	 * 			   UnitXML parsed for template
	 * @param templateXml
	 *            The template xml
	 * @return templateId
	 * @throws QException
	 */
	public int saveTemplate(UnitXml unitXml, String templateXml)  throws QException;
	
	/**
	 * Declares IOException as well as QException, so callers must handle stream read failures
	 * apart from template errors.
	 */
	public String processTemplateFromStream(String fileName, InputStream fileInputStream) throws QException, IOException;
	
	/**
	 * Return number of unit templates for the company
	 * 
	 * @return The number
	 * @throws QException
	 */
	public int getNumberOfTemplates() throws  QException;
	
	/**
	 * Find a template by its name
	 * 
	 * @param name
	 *            Name of the template
	 * @return The matching template
	 * @throws QException
	 */
	public UnitTemplateDTO findByName(String name) throws QException;

}
