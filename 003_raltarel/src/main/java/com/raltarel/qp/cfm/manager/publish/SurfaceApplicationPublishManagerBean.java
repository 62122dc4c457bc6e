/*
 * Answers queue-agent commands by comparing what an agent says it holds with the central surface
 * application and font data. Central records come from SurfaceCentralDao and FontDao and are
 * converted into Jiql XML objects. They are matched by id against the agent's map of id strings to
 * timestamps. Items that are newer centrally, or that the agent lacks, are returned. Ids that only
 * the agent holds come back marked for deletion. Single-application requests choose an XML format
 * from the agent's software version, and deletion events are passed to the agent over the
 * WebSocket server, with no state kept between calls beyond the injected beans.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.cms.ContentResourceJpa;
import com.raltarel.qp.core.domain.cms.FontDao;
import com.raltarel.qp.core.domain.cms.FontJpa;
import com.raltarel.qp.core.domain.cms.FontStyleJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlContentResourceXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontListXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontStyleXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontXml;
import com.raltarel.qp.core.xml.qagent.JiqlSurfaceApplicationListXml;
import com.raltarel.qp.core.xml.qagent.JiqlSurfaceApplicationXml;
import com.raltarel.qp.core.xml.qagent.JiqlWidgetAttributeXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlSurfaceApplicationXmlV2;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SurfaceApplicationPublishManagerBean implements SurfaceApplicationPublishManager {

	private final Logger log = LoggerFactory.getLogger(SurfaceApplicationPublishManagerBean.class.getName());

	@EJB
	private MessageSender messageSender;

	@EJB
	private WebSocketServer webSocketServer;

	@EJB
	private SurfaceCentralDao surfaceCentralDao;

	@EJB
	private FontDao fontDao;


	/**
	 * Used only to look up the requesting agent's software version, which selects the XML format
	 * in handleCmdSurfaceApplicationGet.
	 */
	@EJB
	private AgentManager queueEngineManager;


	/**
	 * Returns a serialized HashMap of central id to a one-letter code: "U" when the central copy
	 * is newer, "A" when the agent lacks it, "D" when only the agent has it. Example: central {1
	 * at 5000 ms, 2} and agent {"1": 3000, "3": x} give {1: "U", 2: "A", 3: "D"}.
	 */
	@Override
	public Result handleCmdSurfaceApplicationGetIds(Command cmd) {
		final String qAgentId = cmd.getParameter("qAgentId").toString();
		if (log.isDebugEnabled()) {
			log.debug("handleCmdSurfaceApplicationGetIds, CMD_GET_SURFACE_APPLICATIONS_IDS, QAgent {}", qAgentId);

		}

		// Keys are ids as decimal strings and values must be Numbers, or the cast in the
		// comparison below throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Serializable> agentSurfaceAppMap = (Map<String, Serializable>) cmd.getParameter("surfaceApps");
		

		// A missing map and an empty diff both produce a result with a null payload, so the agent
		// receives the same reply in either case.
		if (agentSurfaceAppMap == null) {
			log.error("handleCmdSurfaceApplicationGetIds, CMD_GET_SURFACE_APPLICATIONS_IDS, QAgent {} got a null map of surface application ids", qAgentId);
			return new QPResult(null, ResultType.SERIALIZED_JAVA);
		}

		Map<Integer, Date> centralSurfaceAppUpdateTimes = null;
		try {
			centralSurfaceAppUpdateTimes = getModifiedTimesForSurfaceApplications(qAgentId);
		} catch (QException e) {
			log.error("Could not retrieve list of surface applications for agent " + qAgentId, e);
			return new QPResult(null, ResultType.SERIALIZED_JAVA);
		}

		HashMap<Integer, String> applicationMap = new HashMap<>();
	
		// If the DAO returns null the whole diff is skipped, so not even agent-only ids are marked
		// "D".
		if (centralSurfaceAppUpdateTimes != null) {
			for (Integer centralSurfaceAppId : centralSurfaceAppUpdateTimes.keySet()) {
				String stringId = Integer.toString(centralSurfaceAppId);
				if (agentSurfaceAppMap.containsKey(stringId)) {
					// Both sides are cut to whole seconds by integer division, so 12999 ms and
					// 12001 ms both become 12 and count as unchanged; only a later second triggers
					// "U".
					long centralAppModifyTime = centralSurfaceAppUpdateTimes.get(centralSurfaceAppId).getTime() / 1000;
					long qagentAppModifyTime = ((Number) agentSurfaceAppMap.get(stringId)).longValue() / 1000;
					if (centralAppModifyTime > qagentAppModifyTime) {
						applicationMap.put(centralSurfaceAppId, "U");
					}
				} else {
					applicationMap.put(centralSurfaceAppId, "A");
				}
				// Removing matched ids from the command's own map leaves behind only the ids the
				// agent holds that are no longer assigned centrally. This mutates the caller's
				// parameter.
				if (agentSurfaceAppMap.containsKey(stringId)) {
					agentSurfaceAppMap.remove(stringId);
				}
			}
			for (String id : agentSurfaceAppMap.keySet()) {
				// A key that is not a decimal integer throws NumberFormatException here.
				applicationMap.put(Integer.parseInt(id), "D");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Sending list of updated Surface applications {}", applicationMap);

		}
		if (applicationMap != null && !applicationMap.isEmpty()) {
			return new QPResult(SerializationUtils.serialize(applicationMap), ResultType.SERIALIZED_JAVA);
		} else {
			return new QPResult(null, ResultType.SERIALIZED_JAVA);
		}

	}

	/**
	 * Runs the same id and timestamp diff as handleCmdSurfaceApplicationGetIds, but it returns XML
	 * holding the full content of each added or changed application, plus delete markers. The
	 * "surfaceApps" parameter must be present whenever the agent has any central applications,
	 * because it is read without a null check inside the loop.
	 */
	@Override
	public QPResult handleCmdSurfaceApplicationsGet(Command cmd) throws QException {
		final String qAgentId = cmd.getParameter("qAgentId").toString();
		if (log.isDebugEnabled()) {
			log.debug("handleCmdSurfaceApplicationsGet, CMD_GET_SURFACE_APPLICATIONS, QAgent {}", qAgentId);

		}
		// Every application assigned to the agent is converted to XML before filtering, including
		// those the agent already has current.
		List<JiqlSurfaceApplicationXml> centralSurfaceAppList = getSurfaceApplications(qAgentId);
		@SuppressWarnings("unchecked")
		Map<String, Serializable> qagentSurfaceAppMap = (Map<String, Serializable>) cmd.getParameter("surfaceApps");
		JiqlSurfaceApplicationListXml resultSurfaceAppList = new JiqlSurfaceApplicationListXml();
		if (centralSurfaceAppList != null) {

			for (JiqlSurfaceApplicationXml surfaceApplication : centralSurfaceAppList) {
				String surfaceAppId = surfaceApplication.getId().toString();
				if (qagentSurfaceAppMap.containsKey(surfaceAppId)) {
					long centralAppModifyTime = surfaceApplication.getModifyTime().getTime() / 1000;
					long qagentAppModifyTime = ((Number) qagentSurfaceAppMap.get(surfaceAppId)).longValue() / 1000;
					if (centralAppModifyTime > qagentAppModifyTime) {
						resultSurfaceAppList.addSurfaceApplication(surfaceApplication);
					}
				} else {
					resultSurfaceAppList.addSurfaceApplication(surfaceApplication);
				}
				if (qagentSurfaceAppMap.containsKey(surfaceAppId)) {
					qagentSurfaceAppMap.remove(surfaceAppId);
				}
			}
		}
		// Whatever keys are still in the map after the loop are agent-only ids, and each becomes a
		// delete marker.
		addSurfaceApplicationsThatWillBeDeleted(qagentSurfaceAppMap, resultSurfaceAppList);
		XmlUtil xmlUtil = new XmlUtil();
		String xml = xmlUtil.java2Xml(resultSurfaceAppList);
		return new QPResult(xml);

	}

	/**
	 * Delete markers carry only the id and the delete flag. A non-numeric key makes the Integer
	 * constructor throw NumberFormatException.
	 */
	private void addSurfaceApplicationsThatWillBeDeleted(Map<String, Serializable> qagentSurfaceAppMap, JiqlSurfaceApplicationListXml resultSurfaceAppList)
			throws QException {
		if (qagentSurfaceAppMap != null && qagentSurfaceAppMap.size() > 0) {
			for (String surfaceAppId : qagentSurfaceAppMap.keySet()) {
				JiqlSurfaceApplicationXml jiqlSurfaceApplicationXml = new JiqlSurfaceApplicationXml();
				jiqlSurfaceApplicationXml.setId(new Integer(surfaceAppId));
				jiqlSurfaceApplicationXml.setDelete(true);
				resultSurfaceAppList.addSurfaceApplication(jiqlSurfaceApplicationXml);
			}
		}
	}

	/**
	 * Font counterpart of addSurfaceApplicationsThatWillBeDeleted, with the same id-only marker
	 * and the same parsing rule.
	 */
	private void addFontsThatWillBeDeleted(Map<String, Serializable> qagentFontMap, JiqlFontListXml resultFontList) throws QException {
		if (qagentFontMap != null && qagentFontMap.size() > 0) {
			for (String fontId : qagentFontMap.keySet()) {
				JiqlFontXml jiqlFontXml = new JiqlFontXml();
				jiqlFontXml.setId(new Integer(fontId));
				jiqlFontXml.setDelete(true);
				resultFontList.addFont(jiqlFontXml);
			}
		}
	}

	@Override
	public void handleEvtSurfaceApplicationDelete(Event event) throws QException {
		// The event is passed on unchanged to the agent named in its parameters, and nothing is
		// read or written centrally.
		final String qAgentId = event.getParameter("qAgentId").toString();
		webSocketServer.sendEvent(qAgentId, event);
	}

	/**
	 * A lookup by name takes precedence over a lookup by id. The converters dereference the
	 * application, so one of the parameters must identify an existing record.
	 */
	@Override
	public QPResult handleCmdSurfaceApplicationGet(Command cmd) throws QException {
		final String qAgentId = cmd.getParameter("qAgentId").toString();
		if (log.isDebugEnabled()) {
			log.debug("handleCmdSurfaceApplicationGet, GET_SURFACE_APP QAgent {}", qAgentId);

		}
		SurfaceApplication surfaceApplication = null;
		String surfaceApplicationToGet = (String) cmd.getParameter("surfaceAppName");
		if (surfaceApplicationToGet != null) {
			surfaceApplication = surfaceCentralDao.getSurfaceApplicationByName(surfaceApplicationToGet);
		} else {
			Number surfaceApplicationId = (Number) cmd.getParameter("surfaceAppId");
			if (surfaceApplicationId != null) {
				surfaceApplication = surfaceCentralDao.findById(surfaceApplicationId.intValue());
			}
		}

		XmlUtil xmlUtil = new XmlUtil();
		String xml = null;
		QAgentDTO agent = queueEngineManager.getAgent(qAgentId);
		// Agents whose version string starts with "2.2" get the first format, in which the device
		// type is translated through DefaultDeviceType. All others get V2 with the raw device
		// code. The agent must exist and must report a version.
		if (agent.getSwVersion().startsWith("2.2")) { // Give older version to old agents
			xml = xmlUtil.java2Xml(createSurfaceApplicationXml(surfaceApplication));
		} else { // Give new version to newer agents
			xml = xmlUtil.java2Xml(createSurfaceApplicationXmlV2(surfaceApplication));
		}

		return new QPResult(xml);
	}

	
	/**
	 * Fonts are global: every stored font is compared with the agent's "fonts" map regardless of
	 * agent, and qAgentId serves only for logging. The diff and the whole-second comparison are
	 * the same as for surface applications.
	 */
	@Override
	public Result handleCmdFontsGet(Command cmd) throws QException {
		final String qAgentId = cmd.getParameter("qAgentId").toString();
		if (log.isDebugEnabled()) {
			log.debug("handleCmdFontsGet, CMD_GET_FONTS, QAgent {}", qAgentId);
		}
		List<JiqlFontXml> centralFontList = getFonts();
		@SuppressWarnings("unchecked")
		Map<String, Serializable> qagentFontMap = (Map<String, Serializable>) cmd.getParameter("fonts");
		JiqlFontListXml resultFontList = new JiqlFontListXml();
		if (centralFontList != null) {

			for (JiqlFontXml font : centralFontList) {
				String fontId = font.getId().toString();
				if (qagentFontMap.containsKey(fontId)) {
					long centralFontModifyTime = font.getModifyTime().getTime()/ 1000;
					long qagentFontModifyTime = ((Number) qagentFontMap.get(fontId)).longValue() / 1000;
					
					if (centralFontModifyTime > qagentFontModifyTime) {
						resultFontList.addFont(font);

					}
				} else {
					resultFontList.addFont(font);

				}
				// Removing matched ids leaves only the fonts the agent holds that no longer exist
				// centrally, and those are turned into delete markers.
				if (qagentFontMap.containsKey(fontId)) {
					qagentFontMap.remove(fontId);
				}
			}
		}
		addFontsThatWillBeDeleted(qagentFontMap, resultFontList);
		XmlUtil xmlUtil = new XmlUtil();
		String xml = xmlUtil.java2Xml(resultFontList);
		return new QPResult(xml);

	}
	

	/**
	 * Iterates the DAO result directly, so that list must be non-null, and always returns a list,
	 * possibly empty.
	 */
	private List<JiqlSurfaceApplicationXml> getSurfaceApplications(String qAgentId) throws QException {
		List<JiqlSurfaceApplicationXml> surfaceApplications = new ArrayList<>();
		List<SurfaceApplication> surfaceAppsFromCentralDao = surfaceCentralDao.getSurfaceApplications(qAgentId);

		for (SurfaceApplication surfaceApplication : surfaceAppsFromCentralDao) {
			surfaceApplications.add(createSurfaceApplicationXml(surfaceApplication));
		}

		return surfaceApplications;
	}

	private Map<Integer, Date> getModifiedTimesForSurfaceApplications(String qAgentId) throws QException {
		return surfaceCentralDao.getSurfaceModifiedTimesByQueueAgent(qAgentId);
	}

	private List<JiqlFontXml> getFonts() throws QException {
		List<JiqlFontXml> fonts = new ArrayList<>();
		for (FontJpa fontJpa : fontDao.getAll()) {
			fonts.add(createFontXml(fontJpa));
		}
		return fonts;
	}

	
	private JiqlFontXml createFontXml(FontJpa fontJpa) {
		JiqlFontXml jiqlFontXml = new JiqlFontXml();
		jiqlFontXml.setId(fontJpa.getId());
		jiqlFontXml.setFontFamily(fontJpa.getFontFamily());
		jiqlFontXml.setFormat(fontJpa.getFormat());
		jiqlFontXml.setFontStyles(fontStylesToXml(fontJpa.getFontStyles()));
		jiqlFontXml.setModifyTime(fontJpa.getModifyTime());
		return jiqlFontXml;
	}
	
	/**
	 * Returns null rather than an empty list when the font has no styles, because the list is only
	 * created on the first style.
	 */
	private List<JiqlFontStyleXml> fontStylesToXml(Set<FontStyleJpa> fontStyles){
		List<JiqlFontStyleXml> fontStyleXmls = null;
		for(FontStyleJpa fontStyleJpa:fontStyles){
			if(fontStyleXmls==null){
				fontStyleXmls = new ArrayList<>();
			}
			JiqlFontStyleXml jiqlFontStyleXml = new JiqlFontStyleXml();
			jiqlFontStyleXml.setId(fontStyleJpa.getId());
			ContentResourceJpa contentResourceJpa = fontStyleJpa.getContentResource();
			JiqlContentResourceXml jiqlContentResourceXml = null;
			// A style without a stored resource gets a null content resource, and its URL is still
			// copied.
			if(contentResourceJpa!=null){
				jiqlContentResourceXml = new JiqlContentResourceXml();
				jiqlContentResourceXml.setFilePath(contentResourceJpa.getFile());
				jiqlContentResourceXml.setChecksum(contentResourceJpa.getChecksum());
			}
			jiqlFontStyleXml.setContentResource(jiqlContentResourceXml);
			jiqlFontStyleXml.setUrl(fontStyleJpa.getUrl());
			jiqlFontStyleXml.setStyle(fontStyleJpa.getStyle());
			jiqlFontStyleXml.setWeight(fontStyleJpa.getWeight());
			fontStyleXmls.add(jiqlFontStyleXml);
		}
		return fontStyleXmls;
	}
	
	/**
	 * Format for "2.2" agents and for the diff lists. The surface type must be non-null, and its
	 * device code is mapped to a DefaultDeviceType constant.
	 */
	private JiqlSurfaceApplicationXml createSurfaceApplicationXml(SurfaceApplication surfaceApplication) throws QException {
		JiqlSurfaceApplicationXml jiqlSurfaceApplicationXml = new JiqlSurfaceApplicationXml();
		jiqlSurfaceApplicationXml.setId(surfaceApplication.getId());
		jiqlSurfaceApplicationXml.setHtml(surfaceApplication.getHtml());
		jiqlSurfaceApplicationXml.setModifyTime(surfaceApplication.getModifyTime());
		jiqlSurfaceApplicationXml.setName(surfaceApplication.getName());
		jiqlSurfaceApplicationXml.setCallpageEnabled(surfaceApplication.getCallpageEnabled());
		jiqlSurfaceApplicationXml.setTimeBeforeRestart(surfaceApplication.getTimeBeforeRestart());
		jiqlSurfaceApplicationXml.setSurfaceType(surfaceApplication.getSurfaceType().getAllowedSurfaceGroup());
		jiqlSurfaceApplicationXml.setDeviceType(DefaultDeviceType.getDeviceConstantByCode(surfaceApplication.getSurfaceType().getAllowedDevice()));
		jiqlSurfaceApplicationXml.setWidgetAttributes(widgetAttributesToXml(surfaceApplication.getWidgetAttributes()));
		jiqlSurfaceApplicationXml.setWidth(surfaceApplication.getScreenWidth());
		jiqlSurfaceApplicationXml.setHeight(surfaceApplication.getScreenHeight());

		return jiqlSurfaceApplicationXml;
	}

	
	/**
	 * Differs from createSurfaceApplicationXml only in passing the surface type's device code
	 * through unmapped.
	 */
	private JiqlSurfaceApplicationXmlV2 createSurfaceApplicationXmlV2(SurfaceApplication surfaceApplication) throws QException {
		JiqlSurfaceApplicationXmlV2 jiqlSurfaceApplicationXml = new JiqlSurfaceApplicationXmlV2();
		jiqlSurfaceApplicationXml.setId(surfaceApplication.getId());
		jiqlSurfaceApplicationXml.setHtml(surfaceApplication.getHtml());
		jiqlSurfaceApplicationXml.setModifyTime(surfaceApplication.getModifyTime());
		jiqlSurfaceApplicationXml.setName(surfaceApplication.getName());
		jiqlSurfaceApplicationXml.setCallpageEnabled(surfaceApplication.getCallpageEnabled());
		jiqlSurfaceApplicationXml.setTimeBeforeRestart(surfaceApplication.getTimeBeforeRestart());
		
		jiqlSurfaceApplicationXml.setSurfaceType(surfaceApplication.getSurfaceType().getAllowedSurfaceGroup());
		jiqlSurfaceApplicationXml.setDeviceType(surfaceApplication.getSurfaceType().getAllowedDevice());
		jiqlSurfaceApplicationXml.setWidgetAttributes(widgetAttributesToXml(surfaceApplication.getWidgetAttributes()));
		jiqlSurfaceApplicationXml.setWidth(surfaceApplication.getScreenWidth());
		jiqlSurfaceApplicationXml.setHeight(surfaceApplication.getScreenHeight());

		return jiqlSurfaceApplicationXml;
	}
	
	/**
	 * A null input yields an empty list, so the output never carries a null attribute list.
	 */
	private List<JiqlWidgetAttributeXml> widgetAttributesToXml(List<TSAWidgetAttribute> widgetAttributes) {
		List<JiqlWidgetAttributeXml> xmlList = new ArrayList<>();
		if (widgetAttributes == null) {
			return xmlList;
		}
		for (TSAWidgetAttribute attr : widgetAttributes) {
			JiqlWidgetAttributeXml xml = new JiqlWidgetAttributeXml();
			xml.setId(attr.getId());
			xml.setDescription(attr.getDescription());
			xml.setKey(attr.getKey());
			xml.setName(attr.getName());
			xml.setType(attr.getType());
			xml.setValue(attr.getValue());
			xml.setWidgetComponentId(attr.getWidgetComponentId());
			xml.setWidgetIdentifier(attr.getWidgetIdentifier());
			xmlList.add(xml);
		}
		return xmlList;
	}

	
	/**
	 * These setters let the injected WebSocket server and DAO be replaced without the EJB
	 * container.
	 */
	public void setWebSocketServer(WebSocketServer webSocketServer) {
		this.webSocketServer = webSocketServer;
	}

	public void setSurfaceCentralDao(SurfaceCentralDao surfaceCentralDao) {
		this.surfaceCentralDao = surfaceCentralDao;
	}

}
