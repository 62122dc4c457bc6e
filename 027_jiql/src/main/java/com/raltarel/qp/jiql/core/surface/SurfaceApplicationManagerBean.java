package com.raltarel.qp.jiql.core.surface;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.domain.se.CSS;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.core.xml.qagent.JiqlWidgetAttributeXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlSurfaceApplicationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeJpa;
import com.raltarel.qp.jiql.core.domain.cms.FontDao;
import com.raltarel.qp.jiql.core.domain.cms.FontJpa;
import com.raltarel.qp.jiql.core.domain.cms.FontStyleJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlWidgetAttributeJpa;
import com.raltarel.qp.jiql.core.surface.domain.SurfaceDao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lists and edits surface applications through SurfaceDao and fetches applications, units and
 * services from the central QAgent. It also works out which resource, font and widget names the
 * stored applications use. Each content scan loads every application again through getAll.
 */
public class SurfaceApplicationManagerBean implements SurfaceApplicationManager {
	private Logger log = LoggerFactory.getLogger(SurfaceApplicationManagerBean.class);
	private SurfaceDao surfaceDao;
	private FontDao fontDao;
	private ConnectionManager connectionManager;
	private XmlUtil parser = new XmlUtil();
	private DeviceTypeDao deviceTypeDao;
	
	@Override
	public List<JiqlSurfaceApplicationJpa> getAll() throws QException {
		return surfaceDao.getAll();
	}
	
	@Override
	public void deleteById(Integer id) throws QException {
		surfaceDao.deleteById(id);
	}

	@Override
	public void update(JiqlSurfaceApplicationJpa surfaceApplication) throws QException {
		surfaceDao.update(surfaceApplication);
	}

	@Override
	public void create(JiqlSurfaceApplicationJpa surfaceApplication) throws QException {
		surfaceDao.create(surfaceApplication);
	}

	@Override
	public JiqlSurfaceApplicationJpa findById(Integer id) throws QException {
		return (JiqlSurfaceApplicationJpa) surfaceDao.findById(id);
	}

	@Override
	public Set<String> getSurfaceApplicationContent() throws QException {
		Set<String> allResources = new HashSet<String>();
		
		List<JiqlSurfaceApplicationJpa> all = surfaceDao.getAll();
		for (JiqlSurfaceApplicationJpa jpa : all) {
			// Names from markup and from widget attributes go into one set, so a file used in
			// several applications is listed once.
			Set<String> resourcesInSurfaceApp = parseSurfaceContentString(jpa.getHtml());
			allResources.addAll(resourcesInSurfaceApp);
		}
		allResources.addAll(getContentReferencedFromWidgetAttributes());
		
		return allResources;
	}
	
	@Override
	public Set<String> getSurfaceApplicationFontContent() throws QException {
		Set<String> allResources = new HashSet<String>();
		
		List<JiqlSurfaceApplicationJpa> all = surfaceDao.getAll();
		for (JiqlSurfaceApplicationJpa jpa : all) {
			Set<String> fontFilesInSurfaceApp = parseSurfaceFontFamilies(jpa.getHtml());
			allResources.addAll(fontFilesInSurfaceApp);
		}
		
		allResources.addAll(getFontContentReferencedFromWidgetAttributes());
		
		return allResources;
	}
	
	@Override
	public Map<Integer, Date> getSurfaceAppModifiedTimes() throws QException {
		return surfaceDao.getSurfaceAppModifiedTimes();
	}

	@Override
	public JiqlSurfaceApplicationXmlV2 getSurfaceApplicationFromCentral(String surfaceApplicationName) throws QException {
		// Looks up the application by name and returns the parsed XML without turning it into an
		// entity. This can return null when parsing yields nothing.
		if (log.isDebugEnabled()) {
			log.debug("Sending GET_SURFACE_APP command to Central for Central QAgent.");
		}
		
		QPCommand getSurfaceAppCommand = new QPCommand("GET_SURFACE_APP",
				CommandType.QAGENT_MANAGER);
		getSurfaceAppCommand.setParameter("surfaceAppName", surfaceApplicationName);
		// Every command in this class is sent to the QAgent with id "central".
		getSurfaceAppCommand.setParameter("qAgentId", "central");

		Result result = connectionManager.sendCommand(getSurfaceAppCommand);
		// Any reply that is missing or is not a String fails with E5321 and the argument
		// "central".
		if (result != null && result.getResult() != null && result.getResult() instanceof String) {
			String surfacesAppXml = (String) result.getResult();
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(surfacesAppXml.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch cannot be reached in
				// practice.
				throw new QException(QExceptionCode.E5051);
			}
			JiqlSurfaceApplicationXmlV2 surfaceApplicationXml =
					parser.xml2Java(is, JiqlSurfaceApplicationXmlV2.class);
			
			if (log.isDebugEnabled()) {
				String name = surfaceApplicationXml == null ? "nothing" : surfaceApplicationXml.getName();
				log.debug("Received {} from central from central for command GET_SURFACE_APP", name);
			}
			return surfaceApplicationXml;
		} else {
			throw new QException(QExceptionCode.E5321, new String[] {"central"});
		}
	}
	
	@Override
	public JiqlUnitXml getUnitFromCentral(String unitId) throws QException {
		QPCommand getUnitCommand = new QPCommand("GET_UNIT", CommandType.QAGENT_MANAGER);
		getUnitCommand.setParameter("unitId", unitId);
		getUnitCommand.setParameter("qAgentId", "central");
		Result result = connectionManager.sendCommand(getUnitCommand);
		if (result != null && result.getResult() != null && result.getResult() instanceof String) {
			String unitXmlFromCentral = (String) result.getResult();
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(unitXmlFromCentral.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new QException(QExceptionCode.E5051);
			}
			JiqlUnitXml jiqlUnitXml = parser.xml2Java(is, JiqlUnitXml.class);
			if (log.isDebugEnabled()) {
				String name = jiqlUnitXml == null ? "nothing" : jiqlUnitXml.getName();
				log.debug("Received {} from central for command GET_UNIT", name);
			}
			return jiqlUnitXml;
		} else {

			throw new QException(QExceptionCode.E5321, new String[] {"central"});
		}
	}
	
	@Override
	public Set<String> getSurfaceApplicationWidgets() throws QException {
		Set<String> allWidgets = new HashSet<String>();
		
		List<JiqlSurfaceApplicationJpa> all = surfaceDao.getAll();
		for (JiqlSurfaceApplicationJpa jpa : all) {
			Set<String> widgetsInSurfaceApp = parseWidgetsFromMarkup(jpa.getHtml());
			allWidgets.addAll(widgetsInSurfaceApp);
		}
		
		return allWidgets;
	}
	
	/**
	 * Parse out the names of resources which are referenced from widget attributes.
	 * Such content can be of type image or audio.
	 * @return the list of resources names referenced from widget attributes.
	 */
	protected Set<String> getContentReferencedFromWidgetAttributes() throws QException {
		Set<String> resources = new HashSet<String>();
		
		// This loads all applications a second time, separate from the caller's own getAll.
		List<JiqlSurfaceApplicationJpa> all = surfaceDao.getAll();
		for (JiqlSurfaceApplicationJpa jpa : all) {
			for (JiqlWidgetAttributeJpa attr : jpa.getWidgetAttributes()) {
				boolean isImage = attr.getType().equals("image");
				boolean isAudio = attr.getType().equals("audio");
				boolean ofTypeContent = isImage || isAudio; 
				boolean hasEmptyValue = attr.getValue() == null || attr.getValue().trim().isEmpty();
				// Only attributes of type "image" or "audio" with a non-blank value count, and
				// only the file name part of the path is kept.
				if (ofTypeContent && !hasEmptyValue) {
					resources.add(FileUtil.getFileFromPath(attr.getValue()));
				}
			}
		}
		return resources;
	}
	
	protected Set<String> getFontContentReferencedFromWidgetAttributes() throws QException {
		Set<String> resources = new HashSet<String>();
		
		List<JiqlSurfaceApplicationJpa> all = surfaceDao.getAll();
		for (JiqlSurfaceApplicationJpa jpa : all) {
			for (JiqlWidgetAttributeJpa attr : jpa.getWidgetAttributes()) {
				boolean isFont = attr.getType().equals("font");				
				boolean hasEmptyValue = attr.getValue() == null || attr.getValue().trim().isEmpty();
				if (isFont && !hasEmptyValue) {
					// the font family is the first part of the value
					String[] font = attr.getValue().split(";");
					getFontFiles(resources, font[0]);
				}
			}
		}
		return resources;
	}
	
	@Override
	public JiqlServiceXml getServiceFromCentral(Integer serviceId) throws QException {
		QPCommand getServiceCommand = new QPCommand("GET_SERVICE", CommandType.QAGENT_MANAGER);
		// The service is looked up by its original id, not the local one.
		getServiceCommand.setParameter("serviceOrigId", serviceId);
		getServiceCommand.setParameter("qAgentId", "central");
		Result result = connectionManager.sendCommand(getServiceCommand);
		if (result != null && result.getResult() != null && result.getResult() instanceof String) {
			String serviceXml = (String)result.getResult();
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(serviceXml.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new QException(QExceptionCode.E5051);
			}
			JiqlServiceXml jiqlServiceXml = parser.xml2Java(is, JiqlServiceXml.class);
			if (log.isDebugEnabled()) {
				String name = jiqlServiceXml == null ? "nothing" : jiqlServiceXml.getInternalName();
				log.debug("Received {} from central for command GET_SERVICE", name);
			}
			return jiqlServiceXml;
		} else {
			throw new QException(QExceptionCode.E5321,new String[]  {"central"});
		}
	}
	
	@Override
	public JiqlSurfaceApplicationJpa getSurfaceApplicationFromCentral(Long applicationId) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("SendingGET_SURFACE_APPcommand to Central for Central QAgent.");
		}

		QPCommand getSurfaceAppCommand = new QPCommand("GET_SURFACE_APP", CommandType.QAGENT_MANAGER);
		// This sends the same command as the name-based lookup, but keyed by "surfaceAppId". The
		// reply is converted into a new entity that is not stored here.
		getSurfaceAppCommand.setParameter("surfaceAppId", applicationId);
		getSurfaceAppCommand.setParameter("qAgentId", "central");

		Result result = connectionManager.sendCommand(getSurfaceAppCommand);
		if (result != null && result.getResult() != null && result.getResult() instanceof String) {
			String surfacesAppXml = (String) result.getResult();
			InputStream is;
			try {
				is = new ByteArrayInputStream(surfacesAppXml.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new QException(QExceptionCode.E5051);
			}
			JiqlSurfaceApplicationXmlV2 surfaceApplicationXml = parser.xml2Java(is, JiqlSurfaceApplicationXmlV2.class);

			if (log.isDebugEnabled()) {
				String name = surfaceApplicationXml == null ? "nothing" : surfaceApplicationXml.getName();
				log.debug("Received {} from central from central for command GET_SURFACE_APP", name);
			}

			return surfaceApplicationXmlToJpa(surfaceApplicationXml);
		} else {
			throw new QException(QExceptionCode.E5321, new String[] {"central"});
		}
	}

	private JiqlSurfaceApplicationJpa surfaceApplicationXmlToJpa(JiqlSurfaceApplicationXmlV2 jiqlSurfaceApplicationXml) throws QException {
		JiqlSurfaceApplicationJpa surfaceApplicationJpa = new JiqlSurfaceApplicationJpa();
		// The entity keeps the id it has on central.
		surfaceApplicationJpa.setId(jiqlSurfaceApplicationXml.getId());
		surfaceApplicationJpa.setHtml(jiqlSurfaceApplicationXml.getHtml());
		surfaceApplicationJpa.setModifyTime(jiqlSurfaceApplicationXml.getModifyTime());
		surfaceApplicationJpa.setCallpageEnabled(jiqlSurfaceApplicationXml.getCallpageEnabled());
		surfaceApplicationJpa.setTimeBeforeRestart(jiqlSurfaceApplicationXml.getTimeBeforeRestart());
		surfaceApplicationJpa.setName(jiqlSurfaceApplicationXml.getName());
		surfaceApplicationJpa.setSurfaceType(jiqlSurfaceApplicationXml.getSurfaceType());
		surfaceApplicationJpa.setWidgetAttributes(createJiqlWidgetAttributeListDtoFromXml(jiqlSurfaceApplicationXml.getWidgetAttributes()));
		// The device type is resolved from the local DeviceTypeDao using the id sent by central.
		DeviceTypeJpa deviceType = (DeviceTypeJpa) deviceTypeDao.findById(jiqlSurfaceApplicationXml.getDeviceType());
		surfaceApplicationJpa.setDeviceType(deviceType);
		surfaceApplicationJpa.setWidth(jiqlSurfaceApplicationXml.getWidth());
		surfaceApplicationJpa.setHeight(jiqlSurfaceApplicationXml.getHeight());
		return surfaceApplicationJpa;
	}

	/**
	 * Copies each attribute field by field into a new list, keeping the order of the XML list.
	 */
	private List<JiqlWidgetAttributeJpa> createJiqlWidgetAttributeListDtoFromXml(List<JiqlWidgetAttributeXml> widgetAttributes) {
		List<JiqlWidgetAttributeJpa> widgetAttributesJpa = new ArrayList<JiqlWidgetAttributeJpa>();
		for (JiqlWidgetAttributeXml jiqlWidgetAttribute : widgetAttributes) {
			JiqlWidgetAttributeJpa widgetAttributeJpa = new JiqlWidgetAttributeJpa();
			widgetAttributeJpa.setId(jiqlWidgetAttribute.getId());
			widgetAttributeJpa.setDescription(jiqlWidgetAttribute.getDescription());
			widgetAttributeJpa.setKey(jiqlWidgetAttribute.getKey());
			widgetAttributeJpa.setName(jiqlWidgetAttribute.getName());
			widgetAttributeJpa.setType(jiqlWidgetAttribute.getType());
			widgetAttributeJpa.setValue(jiqlWidgetAttribute.getValue());
			widgetAttributeJpa.setWidgetComponentId(jiqlWidgetAttribute.getWidgetComponentId());
			widgetAttributeJpa.setWidgetIdentifier(jiqlWidgetAttribute.getWidgetIdentifier());
			widgetAttributesJpa.add(widgetAttributeJpa);
		}
		return widgetAttributesJpa;
	}

	/**
	 * Parse a html string to find widgets used in the markup.
	 * @param html the html string to be parsed
	 * @return a set of the widget identifiers present in the string
	 * @see {@link SurfaceApplicationManager} method getSurfaceApplicationWidgets
	 */
	Set<String> parseWidgetsFromMarkup(String html) {
		Set<String> set = new HashSet<String>();

		Document doc = Jsoup.parse(html);
		// The text of each matching div is the widget identifier, and repeated identifiers
		// collapse in the set.
		Elements widgetIdentifierDivs = doc.select("div[class=widget_identifier]");
		if (widgetIdentifierDivs != null) {
			for (int i = 0; i < widgetIdentifierDivs.size(); i++) {
				Element widgetDiv = widgetIdentifierDivs.get(i);
				String widgetIdentifier = widgetDiv.text();
				set.add(widgetIdentifier);
			}
		}

		return set;
	}

	/**
	 * Extract all images from the Surface Application.
	 *
	 * @param content the surface application content, i.e. html markup
	 * @return a set of image file names
	 */
	private Set<String> parseSurfaceContentString(String content) {
		Set<String> images = new HashSet<String>();
		Document doc = Jsoup.parse(content);

		// This matches any element whose id contains "canvas". Images found through nested matches
		// are deduplicated by the set.
		Elements canvases = doc.select("[id*=canvas]");
		for (Element canvas : canvases) {
			if (canvas != null) {
				Elements imageElements = canvas.select("img");
				for (Element image : imageElements) {
					String src = image.attr("src");
					getImageSource(images, src);
				}
				// case for widget (AKA Content) components who have a
				// background image
				String style = canvas.attr("style");
				// parse out the image url
				String image = parseStyleAttributes(style, CSS.Attribute.BACKGROUND_IMAGE);
				if (image!=null) getImageSource(images, image);
			}

		}
		return images;

	}

	/**
	 * for now, just get the filenames from given image source
	 *
	 * @param content the set to populate with image names
	 * @param src the image source attribute from a given html
	 */
	void getImageSource(Set<String> content, String src) {

		// Steps run in this order: cut the query, unwrap url( or url (, drop surrounding quotes,
		// drop a trailing &quot; entity, then keep only the text after the last '/'. For example,
		// "images/a.png?v=2" becomes "a.png", and "url('img/b.png')" becomes "b.png".
		if (src.contains("?")) {
			src = src.substring(0, src.indexOf("?"));
		}
		// it's a url(...)
		if (src.startsWith("url(") && src.length() > 4) {
			src = src.substring(4, src.length()-1);
		}
		// it's a url - with a space before the bracket
		if (src.startsWith("url (") && src.length() > 5) {
			src = src.substring(5, src.length()-1);
		}
		// it's surrounded by double quotes - to be trimmed from the front and back
		if (src.startsWith("\"")) {
			src = src.substring(1, src.length()-1);
		}
		// it's surrounded by single quotes - to be trimmed from the front and back
		if (src.startsWith("'")) {
			src = src.substring(1, src.length()-1);
		}
		// strip a trailing quote entity
		if (src.endsWith("&quot;")) {
			src = src.substring(0, src.length()-6);
		}

		if (src.contains("/")) {
			src = src.substring(src.lastIndexOf("/") + 1);
		}
		// The file name "button-raltarel.png" is never added to the set.
		if (null != src && !src.equals("button-raltarel.png"))
			content.add(src);
	}
	
	/**
	 * Parses out which resource files (i.e. fonts) that are uses by the surface application.
	 * @param content the content of the surface applcaition
	 * @return a set of corresponding files used
	 */
	private Set<String> parseSurfaceFontFamilies(String content) {
		Set<String> fontFamilies =  new HashSet<String>();
		Set<String> fontFiles = new HashSet<String>();
		Document doc = Jsoup.parse(content);

		Elements canvases = doc.select("[id*=canvas]");
		for (Element canvas : canvases) {
			if (canvas != null) {
				// Only div elements with class text_component inside a canvas are checked for a
				// font-family.
				Elements textElements = canvas.select("div.text_component");
				for (Element textElement : textElements) {
					String style = textElement.attr("style");
					String fontFamily = parseStyleAttributes(style, CSS.Attribute.FONT_FAMILY);
					if (fontFamily!=null) fontFamilies.add(fontFamily);
				}
			}
		}

		// Families are gathered into a set first, so each family is looked up in the font DAO only
		// once.
		for (String fontFamily : fontFamilies) {
			getFontFiles(fontFiles, fontFamily);
		}
		return fontFiles;
	}

	/**
	 * Method to parse the attributes (if any) in the style of the component under investigation.
	 *
	 * @param style the style attributes of the component
	 * @param attribute the attribute we want to parse out
	 * @return the value of the attribute if it is present in the style
	 */
	private String parseStyleAttributes(String style, CSS.Attribute attribute) {
		// Declarations are split on ';' and then on ':'. A declaration is used only when the
		// second split gives exactly CSS_STYLE_PROPERTY_LENGTH parts and neither of the first two
		// is empty. The key is lowercased and trimmed, and the value is only trimmed.
		String value = null;
		if (null != style && !"".equals(style)) {
			String[] cssProps = style.split(";");
			for (String cssProp : cssProps) {
				if (!"".equals(cssProp)) {
					String[] styleProperty = cssProp.split(":");
					if (null != styleProperty &&  styleProperty.length == CSS.Attribute.CSS_STYLE_PROPERTY_LENGTH.intValue() &&  !"".equals(styleProperty[0]) && !"".equals(styleProperty[1])) {
						String key = styleProperty[0].toLowerCase().trim();
						String val = styleProperty[1].trim();
						CSS.Attribute attrib = CSS.getAttribute(key);
						if (attrib != null && CSS.getAttribute(key).equals(attribute)) {
							if (val != null && !val.equals("") && !val.equals("none")) {
								value = val;

							}
							// The search stops at the first declaration of the wanted attribute.
							// If that value is empty or "none", the result stays null even when a
							// later declaration has a usable value.
							break;
						}
					}
				}
			}

		}

		return value;
	}
	
	/**
	 * Populates the set of font files used by the given Surface Applcaition. 
	 * @param fontFiles the set that is to be populated with fonts files
	 * @param fontFamily the name of the font family described in the surface application
	 */
	private void getFontFiles(Set<String> fontFiles, String fontFamily) {
		try {
			if (fontFamily!=null && !fontFamily.equals("")) {
				// Single quotes are removed before the lookup, so "'Open Sans'" is looked up as
				// "Open Sans".
				fontFamily = fontFamily.replace("'", "");
				FontJpa fontJpa = fontDao.findFontByFontFamily(fontFamily);
				
				// Every style of the family adds its file, so one family can give several font
				// files.
				for (FontStyleJpa fontStyle : fontJpa.getFontStyles()) {
					// the content resource may contain a path; keep only the file name
					String fontFilePath = fontStyle.getContentResource();
					if (fontFilePath!=null && fontFilePath.contains("/")) fontFilePath = fontFilePath.substring(fontFilePath.lastIndexOf("/") + 1);
					fontFiles.add(fontFilePath);
				}
			}
		} catch (QException e) {
			// An unknown family is logged and skipped, leaving the set as it was, instead of
			// failing the whole scan.
			log.debug("Failed to find corresponding font entity for font-family: " + fontFamily + ".");
		}

	}

	/**
	 * Sets the DAO for the surface applications
	 *
	 * @param surfaceDao
	 *            the DAO for the surface applications
	 */

	public void setSurfaceDao(SurfaceDao surfaceDao) {
		this.surfaceDao = surfaceDao;
	}
	
	/**
	 * This method sets the connectionManager
	 * @param connectionManager the connection manager used to send commands
	 */
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	@Override
	public void delete(JiqlSurfaceApplicationJpa jiqlSurfaceApplicationJpa) throws QException {
		surfaceDao.delete(jiqlSurfaceApplicationJpa);

	}

	/**
	 * This method sets the fontDao dependency.
	 * @param fontDao the font DAO
	 */
	public void setFontDao(FontDao fontDao) {
		this.fontDao = fontDao;
	}


	/**
	 * This dependency is injected by Spring. The other DAOs and the connection manager rely on
	 * their setters being called.
	 */
	@Autowired
	public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
		this.deviceTypeDao = deviceTypeDao;
	}
}
