/*
 * Builds the queue-agent XML description of a branch's units from stored branch, profile and
 * global unit data and each unit's template XML, and keeps the branch's saved surface-application
 * links in line with what gets published. addUnits handles every enabled unit of a branch, and
 * handleCmdUnitGet handles one unit chosen by a two-part id and returns it serialised; both go
 * through createUnitXml. createUnitXml parses the template, fills a per-unit parameter map (branch
 * value first, then profile, then global, then template default or computed "all" lists), then
 * copies parameters, commands, events, devices and identifiers into a JiqlUnitXml. That parameter
 * map is the state passed between the steps, and it must be complete before the parameters and
 * devices are copied. Several steps branch on the prefix of the queue agent's jiql version.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.SurfaceToBranchDao;
import com.raltarel.qp.core.domain.cfm.SurfaceToBranchJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitIdentifierXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.template.DeviceParameterXml;
import com.raltarel.qp.core.xml.template.DeviceXml;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.core.xml.template.UnitCommandXml;
import com.raltarel.qp.core.xml.template.UnitEventXml;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class UnitPublishManagerBean implements UnitPublishManager
{
	/**
	 * The logger is keyed by the interface name, so this bean's output appears under
	 * UnitPublishManager.
	 */
	private final Logger log = LoggerFactory.getLogger(UnitPublishManager.class.getName());
	
	/**
	 * Link rows between surface applications and branches; read, extended and pruned once per
	 * addUnits call after all units are built.
	 */
	@EJB
	private SurfaceToBranchDao surfaceApplicationToBranchDao;
	
	@EJB
	private BranchUnitDao branchUnitDao;
	
	@EJB
	private BranchDao branchDao;
	
	@EJB
	private DeviceTypeDao deviceTypeDao;
	
	/**
	 * Source of the branch's service-point identifiers, used to turn stored identifier ids into
	 * logic ids or profile unit ids.
	 */
	@EJB
	private BranchUnitIdentifierDao branchUnitIdentifierDao;
	
	@EJB
	private QueueDao queueDao;
	
	/**
	 * Surface ids are gathered from every enabled unit and the link update runs once after the
	 * loop. A branch whose unit list is null or empty throws E5430. If every unit is disabled,
	 * nothing is added and the empty surface set makes the link update delete all of the branch's
	 * saved links.
	 */
	@Override
	public void addUnits(JiqlBranchXml jiqlBranchXml, BranchJpa branch) throws QException
	{
		Set<Integer> surfacesToBePublished = new HashSet<Integer>();
		String jiqlVersion = branch.getQueueAgent().getJiqlVersion();
		if(branch.getUnits() != null && branch.getUnits().size() > 0) 
		{
			for (BranchUnitJpa branchUnitJpa : branch.getUnits()) 
			{
				if(!branchUnitJpa.getDisabled()) {
					// A fresh map per unit keeps one unit's parameter values out of the next;
					// after createUnitXml fills it, the same map is scanned for
					// surface-application ids.
					Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap = new HashMap<String, JiqlUnitParameterXml>(); 
					JiqlUnitXml jiqlUnitXml = createUnitXml(jiqlUnitParameterXmlMap, branchUnitJpa, branch.getId(), branch.getBranchProfile().getId(), jiqlVersion);
					jiqlBranchXml.addUnit(jiqlUnitXml);
					addSurfacesThatWillBePublished(jiqlUnitParameterXmlMap, surfacesToBePublished);
				}
			}
			// Update surface to branch app links.
			updateSurfaceAppToBranchRefs(surfacesToBePublished, branch.getId());
		} else {
			throw new QException(QExceptionCode.E5430);
		}
	}
	
	/**
	 * Unlike addUnits, this path does not check the disabled flag and does not touch the
	 * surface-to-branch links.
	 */
	@Override
	public Result handleCmdUnitGet(Command cmd) throws QException 
	{
		String qAgentId = cmd.getParameter("qAgentId").toString();
		if (log.isDebugEnabled()) 
		{
			log.debug("handleCmdUnitGet, GET_SURFACE_APP QAgent {}", qAgentId);
		}
		// unitId must contain a colon; the two parts feed both lookups, and a value with no colon
		// makes the [1] access throw ArrayIndexOutOfBoundsException.
		String[] branchUnitToGet = ((String)cmd.getParameter("unitId")).split(":");
		// Get unit
		BranchUnitJpa unit = branchUnitDao.findByUnitId(branchUnitToGet[0], branchUnitToGet[1]);
		Integer branchId = branchUnitDao.findBranchByUnitId(branchUnitToGet[0], branchUnitToGet[1]);
		BranchJpa branch = branchDao.findById(branchId);
		Integer branchProfileId = branch.getBranchProfile().getId();
		Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap = new HashMap<String, JiqlUnitParameterXml>(); 
		JiqlUnitXml jiqlUnitXml = createUnitXml(jiqlUnitParameterXmlMap, unit, branchId, branchProfileId, branch.getQueueAgent().getJiqlVersion());
		XmlUtil xmlUtil = new XmlUtil();
		String xml = xmlUtil.java2Xml(jiqlUnitXml);
		return new QPResult(xml);
	}
	
	/**
	 * Order matters: createUnitParameters must fill the map before setUnitParameters copies it and
	 * addUnitTemplateXmlData resolves device controller ids from it. It may also switch a
	 * parameter's type to ServicePoint before the copy.
	 */
	private JiqlUnitXml createUnitXml(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap,
												BranchUnitJpa branchUnitJpa,
												Integer branchId,
												Integer branchProfileId,
												String jiqlVersion) throws QException 
	{
		ProfileUnitJpa profileUnitJpa = branchUnitJpa.getProfileUnit();
		String unitTemplateXml = profileUnitJpa.getGlobalUnit().getUnitTemplate().getData();
		UnitXml unitXml = getUnitXml(unitTemplateXml);
		createUnitParameters(jiqlUnitParameterXmlMap, branchId, branchProfileId, unitXml, branchUnitJpa, jiqlVersion);
		JiqlUnitXml jiqlUnitXml = createJiqlUnitXml(profileUnitJpa);
		jiqlUnitXml.setBranchId(branchId);
		jiqlUnitXml.setNoOfUnits(branchUnitJpa.getNumberOfUnits());
		setUnitParameters(jiqlUnitParameterXmlMap, jiqlUnitXml);
		addUnitTemplateXmlData(jiqlUnitParameterXmlMap, unitXml, jiqlUnitXml);
		addUnitIdentifiers(branchUnitJpa, jiqlUnitXml, jiqlVersion);
		return jiqlUnitXml;
	}

	/**
	 * Only versions starting with "2.3.0" are skipped here; a "2.3-master-TRUNK" version still
	 * gets identifiers, although the service-point steps treat it like 2.3.0.
	 */
	protected void addUnitIdentifiers(BranchUnitJpa branchUnitJpa, JiqlUnitXml jiqlUnitXml, String jiqlVersion)
	{
		if(!jiqlVersion.startsWith("2.3.0")) {
			// Unit identifiers are not published to 2.3.0 queue agents.
			List<JiqlUnitIdentifierXml> unitIdentifiers = new ArrayList<JiqlUnitIdentifierXml>();
			for (BranchUnitIdentifierJpa branchUnitIdentifer : branchUnitJpa.getIdentifiers())
			{
				JiqlUnitIdentifierXml jiqlUnitIdentifierXml = new JiqlUnitIdentifierXml();
				jiqlUnitIdentifierXml.setName(branchUnitIdentifer.getName());
				jiqlUnitIdentifierXml.setLogicId(branchUnitIdentifer.getLogicId());
				unitIdentifiers.add(jiqlUnitIdentifierXml);
			}
			jiqlUnitXml.setUnitIdentifiers(unitIdentifiers);
		}
	}

	/**
	 * Parses the stored template text as UTF-8. Java guarantees UTF-8 support, so the
	 * logged-and-return-null branch is not expected to run.
	 */
	protected UnitXml getUnitXml(String unitTemplateXml) throws QException 
	{
		XmlUtil parser = new XmlUtil();
		UnitXml unitXml = null;
		try 
		{
			unitXml = parser.xml2Java(new ByteArrayInputStream(unitTemplateXml.getBytes("UTF-8")), UnitXml.class);
		} 
		catch (UnsupportedEncodingException e) 
		{
			log.error(e.getMessage(), e);
		}
		return unitXml;
	}

	/**
	 * Seeds the map with one entry per template parameter, keyed by its id, with a null value and
	 * evaluate false. Stored parameters whose identifier is not a template id are then ignored,
	 * because their map lookups return null.
	 */
	private void createUnitParameters(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, Integer branchId, Integer branchProfileId, UnitXml unitXml, BranchUnitJpa branchUnitJpa, String jiqlVersion) 
	{
		if(unitXml.getUnitParameters() != null) 
		{
			for (UnitParameterXml unitParameterXml : unitXml.getUnitParameters()) 
			{
				JiqlUnitParameterXml jiqlUnitParameterXml = new JiqlUnitParameterXml();
				jiqlUnitParameterXml.setName(unitParameterXml.getId());
				jiqlUnitParameterXml.setEvaluate(false);
				jiqlUnitParameterXml.setType(unitParameterXml.getType());
				jiqlUnitParameterXmlMap.put(jiqlUnitParameterXml.getName(), jiqlUnitParameterXml);
			}
		}
		// Traverse the branch unit parameters and the profile unit parameters and set the value that shall be added to the unit xml. 
		setBranchParamValues(jiqlUnitParameterXmlMap, branchId, branchUnitJpa, jiqlVersion);
		// Add default values if the unit parameter has not been set.
		setDefaultValueForNotSetValues(jiqlUnitParameterXmlMap, branchId, branchProfileId, unitXml, jiqlVersion);
	}
	
	/**
	 * setParameterValues only fills blank entries, so the call order sets precedence: branch over
	 * profile over global. Example: branch "", profile "5", global "7" gives "5". The identifier
	 * conversion runs between the branch and profile steps, so it only rewrites values that came
	 * from the branch; profile or global values for such parameters stay as stored.
	 */
	private void setBranchParamValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, Integer branchId, BranchUnitJpa branchUnitJpa, String jiqlVersion) 
	{
		List<UnitParameterJpa> unitParameterJpaList = branchUnitJpa.getParameters();
		setParameterValues(jiqlUnitParameterXmlMap, unitParameterJpaList);
		replaceServicePointIdentifierValues(jiqlUnitParameterXmlMap, branchId, unitParameterJpaList, jiqlVersion);
		setProfileParamValues(jiqlUnitParameterXmlMap, branchUnitJpa.getProfileUnit());
	}
	
	/**
	 * Identifiers are fetched lazily, at most once per call, and only when a branch parameter maps
	 * to a ServicePointIdentifier entry.
	 */
	protected void replaceServicePointIdentifierValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, Integer branchId,
			List<UnitParameterJpa> branchUnitParameters, String jiqlVersion)
	{
		// The parameter holds identifier id, but published parameter shall hold the logic id.
		Map<Integer, BranchUnitIdentifierJpa> branchUnitIdentifers = null;
		if(branchUnitParameters != null)
		{
			for (UnitParameterJpa jpaParam : branchUnitParameters) 
			{
				JiqlUnitParameterXml jiqlUnitParameterXml = jiqlUnitParameterXmlMap.get(jpaParam.getIdentifier());
				if(jiqlUnitParameterXml != null && jiqlUnitParameterXml.getType() == ParameterType.ServicePointIdentifier)
				{
					if(branchUnitIdentifers == null)
						branchUnitIdentifers = getServicePointIdentifiers(branchId);
					replaceServicePointIdentifierValue(jiqlUnitParameterXml, branchUnitIdentifers, jiqlVersion);
				}
			}
		}
	}
	
	/**
	 * Maps each service-point identifier of the branch by its own id. An empty map results when
	 * the DAO returns null; null is returned when the DAO throws, after logging.
	 */
	protected Map<Integer, BranchUnitIdentifierJpa> getServicePointIdentifiers(Integer branchId)
	{
		Map<Integer, BranchUnitIdentifierJpa> ret = null;
		try 
		{
			List<BranchUnitIdentifierJpa> branchUnitIdentifers = branchUnitIdentifierDao.getIdentifiers(branchId, UnitType.SERVICE_POINT);
			ret = new HashMap<Integer, BranchUnitIdentifierJpa>();
			if(branchUnitIdentifers != null) 
			{
				for (BranchUnitIdentifierJpa branchUnitIdentiferJpa : branchUnitIdentifers) 
				{
					ret.put(branchUnitIdentiferJpa.getId(), branchUnitIdentiferJpa);
				}
			}
		} 
		catch (QException e) 
		{
			log.error("Failed to retrieve branch unit identifiers for service points on branch " + branchId + ". Message" + e.getMessage(), QException.getQPStackTrace(e));
		}
		return ret;
	}	
	
	/**
	 * The value is a comma-separated list of identifier ids, and each id must be numeric and
	 * present in the map. Example for a non-2.3 agent: "12,15" whose identifiers have logic ids 1
	 * and 2 becomes "1,2". For 2.3.0 and trunk agents each id becomes its branch unit's profile
	 * unit id and the type is set to ServicePoint. Duplicates collapse, and the output order
	 * follows the set, not the input. A null or empty value is left unchanged.
	 */
	protected void replaceServicePointIdentifierValue(JiqlUnitParameterXml jiqlUnitParameterXml,
			Map<Integer, BranchUnitIdentifierJpa> branchUnitIdentifers, String jiqlVersion)
	{
		if(jiqlUnitParameterXml.getValue() != null && !jiqlUnitParameterXml.getValue().equals("")) 
		{
			Set<Integer> ids = new HashSet<Integer>();
			String[] result = jiqlUnitParameterXml.getValue().split(",");
			if(jiqlVersion.startsWith("2.3.0") || jiqlVersion.startsWith("2.3-master-TRUNK")) {
				for (int x = 0; x < result.length; x++) {
					BranchUnitIdentifierJpa branchUnitIdentifer = branchUnitIdentifers.get(Integer.parseInt(result[x]));
					ids.add(branchUnitIdentifer.getBranchUnit().getProfileUnit().getId());	
				}
				// The parameter type shall be changed for the sw RC 2.3.0, the queue agent does not know about identifiers.
				jiqlUnitParameterXml.setType(ParameterType.ServicePoint);
			} else {
				for (int x = 0; x < result.length; x++) 
				{
					Integer logicId = branchUnitIdentifers.get(Integer.parseInt(result[x])).getLogicId();
					ids.add(logicId);
				}	
			}
			jiqlUnitParameterXml.setValue(convertSetToString(ids));
		}
	}

	private void setProfileParamValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, ProfileUnitJpa profileUnitJpa) 
	{
		List<UnitParameterJpa> unitParameterJpaList = profileUnitJpa.getParameters();
		setParameterValues(jiqlUnitParameterXmlMap, unitParameterJpaList);
		setGlobalParamValues(jiqlUnitParameterXmlMap, profileUnitJpa.getGlobalUnit());
	}

	private void setGlobalParamValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, GlobalUnitJpa globalUnitJpa)
	{
		List<UnitParameterJpa> unitParameterJpaList = globalUnitJpa.getParameters();
		setParameterValues(jiqlUnitParameterXmlMap, unitParameterJpaList);
	}

	/**
	 * Fills an entry only when its value is null or whitespace and ignores identifiers that have
	 * no entry, so whichever list is applied first wins.
	 */
	protected void setParameterValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, List<UnitParameterJpa> unitParameterJpaList)
	{
		if(unitParameterJpaList != null) 
		{
			for (UnitParameterJpa jpaParam : unitParameterJpaList) 
			{		
				JiqlUnitParameterXml jiqlUnitParameterXml = jiqlUnitParameterXmlMap.get(jpaParam.getIdentifier());
				if(jiqlUnitParameterXml != null && (jiqlUnitParameterXml.getValue() == null || jiqlUnitParameterXml.getValue().trim().length() <= 0))
					jiqlUnitParameterXml.setValue(jpaParam.getValue());
			}	
		}
	}
	
	/**
	 * The map lookup cannot miss because createUnitParameters seeded an entry for every template
	 * parameter in this same list. Blank Queue parameters get every queue of the branch profile,
	 * blank service-point parameters get every service point of the branch, and other blank
	 * parameters get the template default.
	 */
	private void setDefaultValueForNotSetValues(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, Integer branchId, Integer branchProfileId, UnitXml unitXml, String jiqlVersion)
	{
		if(unitXml.getUnitParameters() != null) 
			for (UnitParameterXml unitParameterXml : unitXml.getUnitParameters())
			{
				JiqlUnitParameterXml jiqlUnitParameterXml = jiqlUnitParameterXmlMap.get(unitParameterXml.getId());
				if(jiqlUnitParameterXml.getValue() == null || jiqlUnitParameterXml.getValue().trim().length() <= 0)
				{
					switch(unitParameterXml.getType())
					{
						case Queue:
							selectAllQueues(branchProfileId, jiqlUnitParameterXml);
							break;
						case ServicePoint:
						case ServicePointIdentifier:
							selectAllServicePoints(branchId, jiqlUnitParameterXml, jiqlVersion);
							break;
						default:
							jiqlUnitParameterXml.setValue(unitParameterXml.getDefaultValue());
					}
				} else if(jiqlUnitParameterXml.getValue() != null 
						&& jiqlUnitParameterXml.getValue().trim().length() > 0) 
				{
					// For these reference types a set value of "-1" means none and becomes null;
					// the missing break only falls into the empty default. A nulled
					// DeviceController parameter that a device refers to later makes
					// setDeviceControllerId throw E5000, and a nulled SurfaceApplication parameter
					// is skipped when surfaces are collected.
					switch(unitParameterXml.getType())
					{
						case DeviceController:
						case EntryPoint:
						case PresentationPoint:
						case Service:
						case Queue:
						case ServicePoint:
						case ServicePointIdentifier:
						case SurfaceApplication:
						case WorkProfile:
							if(jiqlUnitParameterXml.getValue().equals("-1"))
								jiqlUnitParameterXml.setValue(null);
						default:
							break;
					}
				}
			}
	}
	
	/**
	 * Uses every service-point identifier of the branch, with the same two version paths as
	 * replaceServicePointIdentifierValue. No identifiers gives an empty string, not null.
	 */
	protected void selectAllServicePoints(Integer branchId, JiqlUnitParameterXml jiqlUnitParameterXml, String jiqlVersion) 
	{
		if(jiqlUnitParameterXml.getValue() == null || jiqlUnitParameterXml.getValue().equals("")) 
		{
			Map<Integer, BranchUnitIdentifierJpa> branchUnitIdentiferLogicIds = getServicePointIdentifiers(branchId);
			Set<Integer> ids = new HashSet<Integer>();
			if(jiqlVersion.startsWith("2.3.0") || jiqlVersion.startsWith("2.3-master-TRUNK")) {
				for (Integer key : branchUnitIdentiferLogicIds.keySet()) {
					BranchUnitIdentifierJpa branchUnitIdentifer = branchUnitIdentiferLogicIds.get(key);
					ids.add(branchUnitIdentifer.getBranchUnit().getProfileUnit().getId());
				}
				// The parameter type shall be changed for the sw RC 2.3.0, the queue agent does not know about identifiers.
				jiqlUnitParameterXml.setType(ParameterType.ServicePoint);
			} else {
				for (Integer key : branchUnitIdentiferLogicIds.keySet()) {
					Integer logicId = branchUnitIdentiferLogicIds.get(key).getLogicId();
					ids.add(logicId);
				}	
			}
			
			jiqlUnitParameterXml.setValue(convertSetToString(ids));
		}
	}

	/**
	 * Joins with commas and no trailing separator, in set iteration order: {3, 8} gives "3,8" or
	 * "8,3". A null or empty set gives "".
	 */
	protected String convertSetToString(Set<Integer> set) 
	{
		StringBuilder ret = new StringBuilder(); 
		if(set != null && set.size() > 0) 
		{
			for (Integer val : set) 
			{
				if(ret.length() != 0)
					ret.append(",");
				ret.append(val.toString());
			}
		}
		return ret.toString();
	}

	/**
	 * On a DAO failure the error is logged and the value stays blank, so the parameter is
	 * published without queues.
	 */
	protected void selectAllQueues(Integer branchProfileId, JiqlUnitParameterXml jiqlUnitParameterXml) 
	{
		try 
		{
			if(jiqlUnitParameterXml.getValue() == null || jiqlUnitParameterXml.getValue().equals("")) 
			{
				List<QueueJpa> queues = queueDao.findQueuesForBranchProfile(branchProfileId);
				Set<Integer> queueIds = new HashSet<Integer>();
				for (QueueJpa queue : queues) 
				{
					queueIds.add(queue.getId());
				}
				jiqlUnitParameterXml.setValue(convertSetToString(queueIds));
			}
		} 
		catch (QException e) 
		{
			log.error("Failed to set value for all queues. Message:" + e.getMessage(), QException.getQPStackTrace(e));
		}
	}

	/**
	 * Copies every entry, including ones whose value was nulled; their order follows HashMap
	 * iteration.
	 */
	protected void setUnitParameters(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, JiqlUnitXml jiqlUnitXml) throws QException 
	{
		if(!jiqlUnitParameterXmlMap.isEmpty()) 
		{
			for (String key : jiqlUnitParameterXmlMap.keySet()) 
			{
				 JiqlUnitParameterXml jiqlUnitParameterXml = jiqlUnitParameterXmlMap.get(key);
				 jiqlUnitXml.addParameter(jiqlUnitParameterXml);
			}
		}
	}

	/**
	 * origId is the profile unit id, and both name fields take the profile unit name. The template
	 * reference joins the template name and unit version with '#', for example name "abc" and
	 * version "2" give "abc#2".
	 */
	private JiqlUnitXml createJiqlUnitXml(ProfileUnitJpa profileUnitJpa) throws QException 
	{
		UnitTemplateJpa unitTemplateJpa = profileUnitJpa.getGlobalUnit().getUnitTemplate();
		JiqlUnitXml jiqlUnitXml = new JiqlUnitXml();
		jiqlUnitXml.setOrigId(profileUnitJpa.getId());
		jiqlUnitXml.setName(profileUnitJpa.getName());
		jiqlUnitXml.setProfileUnitName(profileUnitJpa.getName());
		String templateName = unitTemplateJpa.getName() + "#" + unitTemplateJpa.getUnitVersion();
		jiqlUnitXml.setTemplate(templateName);
		jiqlUnitXml.setType(unitTemplateJpa.getUnitType());
		return jiqlUnitXml;
	}

	/**
	 * Commands and events are copied unchanged from the template; only devices need parameter data
	 * from the map.
	 */
	protected void addUnitTemplateXmlData(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, UnitXml unitXml, JiqlUnitXml jiqlUnitXml) throws QException 
	{
		List<UnitCommandXml> unitCommandXmlList = unitXml.getUnitCommands();
		if(unitCommandXmlList != null) 
		{
			for (UnitCommandXml unitCommandXml : unitCommandXmlList) 
			{
				jiqlUnitXml.addCommand(unitCommandXml);
			}
		}
		List<UnitEventXml> unitEventXmlList = unitXml.getUnitEvents();
		if(unitEventXmlList != null) 
		{
			for (UnitEventXml unitEventXml : unitEventXmlList) 
			{
				jiqlUnitXml.addEvent(unitEventXml);
			}
		}
		addDevices(jiqlUnitParameterXmlMap, jiqlUnitXml, unitXml.getDevices());
	}

	/**
	 * Logic ids are numbered per device type in list order, starting at 1. Two devices of type A
	 * and one of type B get A:1, A:2 and B:1.
	 */
	protected void addDevices(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, JiqlUnitXml jiqlUnitXml, List<DeviceXml> deviceXmlList) throws QException 
	{
		if(deviceXmlList != null) 
		{
			Map<String, Integer> deviceLogicIdMap = new HashMap<String, Integer>();
			for (DeviceXml deviceXml : deviceXmlList) 
			{
				//could be more names for the same type, then we need a map
				JiqlDeviceXml jiqlDeviceXml = new JiqlDeviceXml();
				jiqlDeviceXml.setName(deviceXml.getName());
				jiqlDeviceXml.setType(deviceXml.getType());
				jiqlDeviceXml.setControllerId(Integer.getInteger(deviceXml.getControllerId()));
				jiqlDeviceXml.setDeviceCommandHandlers(deviceXml.getDeviceCommandHandlers());
				jiqlDeviceXml.setDeviceEventHandlers(deviceXml.getDeviceEventHandlers()); 			
				jiqlDeviceXml.setResources(deviceXml.getResources());
				
				//decide logicId
				Integer logicId = deviceLogicIdMap.get(deviceXml.getType());
				logicId = (logicId == null ) ? 1 : logicId.intValue() + 1;
				deviceLogicIdMap.put(deviceXml.getType(), logicId);
				jiqlDeviceXml.setLogicId(logicId);
				
				// Replaces the controller id set above whenever the template names a controller
				// parameter.
				setDeviceControllerId(jiqlUnitParameterXmlMap, deviceXml, jiqlDeviceXml);
	
				addParametersToDevice(jiqlDeviceXml, deviceXml.getParameters());
				jiqlUnitXml.addDevice(jiqlDeviceXml);
			}
		}
	}

	/**
	 * The template's controller id is the name of a unit parameter, and its resolved value becomes
	 * the controller unit id. A null value throws E5000, and a value that is not a single integer
	 * (for example "3,4") throws NumberFormatException.
	 */
	protected void setDeviceControllerId(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, DeviceXml deviceXml, JiqlDeviceXml jiqlDeviceXml) throws QException 
	{
		String deviceControllerParamName = deviceXml.getControllerId();
		if(deviceControllerParamName != null && !deviceControllerParamName.equals("")) 
		{
			JiqlUnitParameterXml deviceControllerParameter = jiqlUnitParameterXmlMap.get(deviceControllerParamName); 
			if(deviceControllerParameter.getValue() == null) 
			{
				throw new QException(QExceptionCode.E5000, new String[] {"A parameter of the DeviceController is not set."});	
			}
			Integer deviceControllerUnitId = Integer.parseInt(deviceControllerParameter.getValue());
			jiqlDeviceXml.setControllerId(deviceControllerUnitId);
		}
	}

	/**
	 * Merges the template's device parameters with the parameters stored on the matching device
	 * type; the stored ones are marked evaluate true. Each stored value's runtime class simple
	 * name must match a ParameterType constant, or valueOf throws IllegalArgumentException. The
	 * configuration is reset to an empty list before the merged set is added.
	 */
	protected void addParametersToDevice(JiqlDeviceXml jiqlDeviceXml, List<DeviceParameterXml> deviceParameters) throws QException 
	{
		Set<JiqlUnitParameterXml> deviceParameterSet = new HashSet<JiqlUnitParameterXml>();
		jiqlDeviceXml.setConfiguration(new ArrayList<>());
		if(deviceParameters != null) 
		{
			for (DeviceParameterXml prm : deviceParameters) 
			{
				JiqlUnitParameterXml parameterXml= new JiqlUnitParameterXml(prm.getName(), prm.getType(), prm.getEvaluate(), prm.getValue());
				deviceParameterSet.add(parameterXml);
			}	
		}
		DeviceTypeJpa deviceTypeJpa = deviceTypeDao.findByName(jiqlDeviceXml.getType());
		if(deviceTypeJpa != null) 
		{
			for (String parameterName : deviceTypeJpa.getParameterNames()) 
			{
				Object value = deviceTypeJpa.getParameter(parameterName);
				String type = value.getClass().getSimpleName();
				JiqlUnitParameterXml parameterXml = new JiqlUnitParameterXml(parameterName, ParameterType.valueOf(type), true, value.toString());
				deviceParameterSet.add(parameterXml);
			}
		}
		for (JiqlUnitParameterXml deviceParameter : deviceParameterSet) 
		{
			jiqlDeviceXml.addParameter(deviceParameter);
		}
	}
	
	/**
	 * Each non-null SurfaceApplication value must be a single integer, or the constructor throws
	 * NumberFormatException; entries nulled from "-1" are skipped.
	 */
	protected void addSurfacesThatWillBePublished(Map<String, JiqlUnitParameterXml> jiqlUnitParameterXmlMap, Set<Integer> surfacesToBePublished) 
	{
		if(jiqlUnitParameterXmlMap != null) 
		{
			for (String key : jiqlUnitParameterXmlMap.keySet()) 
			{
				JiqlUnitParameterXml jiqlUnitParameterXml = jiqlUnitParameterXmlMap.get(key);
				if(jiqlUnitParameterXml.getType() == ParameterType.SurfaceApplication && jiqlUnitParameterXml.getValue() != null) 
				{
					surfacesToBePublished.add(new Integer(jiqlUnitParameterXml.getValue()));
				}
			}
		}
	}
	
	/**
	 * Delete must run after create, because create removes surfaces that are still published from
	 * the saved map and leaves only stale links. Example: saved {1,2}, published {2,3} creates a
	 * link for 3, keeps 2 and deletes 1.
	 */
	protected void updateSurfaceAppToBranchRefs(Set<Integer> surfacesToBePublished, Integer branchId) throws QException 
	{
		Map<Integer, SurfaceToBranchJpa> savedSurfaceToBranchMap = getSavedSurfaceToBranchLinks(branchId);
		createNewSurfaceToBranchLinks(surfacesToBePublished, branchId, savedSurfaceToBranchMap);
		deleteUnusedSurfaceToBranchLinks(surfacesToBePublished, savedSurfaceToBranchMap);	
	}

	/**
	 * Keyed by surface application id; if two saved rows share an id, only the later row stays in
	 * the map.
	 */
	private Map<Integer, SurfaceToBranchJpa> getSavedSurfaceToBranchLinks(Integer branchId) throws QException 
	{
		List<SurfaceToBranchJpa> publishedSurfaceAppBranchList = surfaceApplicationToBranchDao.findByBranch(branchId);
		Map<Integer, SurfaceToBranchJpa> publishedSurfaceAppBranchMap = new HashMap<Integer, SurfaceToBranchJpa>();
		if(publishedSurfaceAppBranchList != null) 
		{
			for (SurfaceToBranchJpa surfaceApplicationToBranchJpa : publishedSurfaceAppBranchList) 
			{
				publishedSurfaceAppBranchMap.put(surfaceApplicationToBranchJpa.getSurfaceApplicationId(),
						surfaceApplicationToBranchJpa);
			}
		}
		return publishedSurfaceAppBranchMap;
	}

	protected void createNewSurfaceToBranchLinks(Set<Integer> surfacesToBePublished, Integer branchId,
			Map<Integer, SurfaceToBranchJpa> savedSurfaceToBranchMap) throws QException 
	{
		for (Integer surfaceAppId : surfacesToBePublished) 
		{
			if(!savedSurfaceToBranchMap.containsKey(surfaceAppId)) 
			{
				SurfaceToBranchJpa surfaceApplicationToBranch = new SurfaceToBranchJpa();
				surfaceApplicationToBranch.setBranchId(branchId);
				surfaceApplicationToBranch.setSurfaceApplicationId(surfaceAppId);
				surfaceApplicationToBranchDao.create(surfaceApplicationToBranch);
			} else {
				savedSurfaceToBranchMap.remove(surfaceAppId);
			}
		}
	}

	/**
	 * Deletes every link still left in the map, which by now holds only surfaces that are no
	 * longer published.
	 */
	protected void deleteUnusedSurfaceToBranchLinks(Set<Integer> surfacesToBePublished,
			Map<Integer, SurfaceToBranchJpa> savedSurfaceToBranchMap) throws QException 
	{
		for (Integer surfaceAppId : savedSurfaceToBranchMap.keySet()) 
		{
			SurfaceToBranchJpa surfaceToBranchJpa = savedSurfaceToBranchMap.get(surfaceAppId);
			surfaceApplicationToBranchDao.deleteById(surfaceToBranchJpa.getId());
		}
	}

	/**
	 * Replaces the container-injected DAO; deviceTypeDao, branchUnitIdentifierDao and queueDao are
	 * the only DAOs with setters.
	 */
	public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
		this.deviceTypeDao = deviceTypeDao;
	}

	public void setBranchUnitIdentifierDao(BranchUnitIdentifierDao branchUnitIdentifierDao) {
		this.branchUnitIdentifierDao = branchUnitIdentifierDao;
	}

	public void setQueueDao(QueueDao queueDao) {
		this.queueDao = queueDao;
	}
}
