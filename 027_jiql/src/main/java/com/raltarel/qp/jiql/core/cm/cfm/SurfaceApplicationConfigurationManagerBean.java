/*
 * Synchronizes locally stored surface applications and fonts with Central. Each sync first sends
 * Central the local ids with their modify times as epoch milliseconds, keyed by the id as a
 * string. For applications, Central replies with a serialized map of change codes; each added or
 * updated application is then fetched as XML, parsed with the shared XmlUtil and merged into an
 * existing row or created. Fonts arrive in one XML list, and each font's styles are merged the
 * same way. Collaborators are supplied through setters and must all be set before either send
 * method is called.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlContentResourceXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontListXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontStyleXml;
import com.raltarel.qp.core.xml.qagent.JiqlFontXml;
import com.raltarel.qp.core.xml.qagent.JiqlWidgetAttributeXml;
import com.raltarel.qp.core.xml.qagent.v2.JiqlSurfaceApplicationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeJpa;
import com.raltarel.qp.jiql.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.jiql.core.domain.cms.FontDao;
import com.raltarel.qp.jiql.core.domain.cms.FontJpa;
import com.raltarel.qp.jiql.core.domain.cms.FontStyleDao;
import com.raltarel.qp.jiql.core.domain.cms.FontStyleJpa;
import com.raltarel.qp.jiql.core.surface.SurfaceApplicationManager;
import com.raltarel.qp.jiql.core.surface.domain.JiqlSurfaceApplicationJpa;
import com.raltarel.qp.jiql.core.surface.domain.JiqlWidgetAttributeJpa;
import com.raltarel.qp.jiql.core.surface.domain.WidgetAttributeDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SerializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SurfaceApplicationConfigurationManagerBean implements SurfaceApplicationConfigurationManager {

  private static final Logger log = LoggerFactory.getLogger(SurfaceApplicationConfigurationManagerBean.class);

  private ConnectionManager connectionManager;

  private WidgetAttributeDao widgetAttributeDao;

  private SurfaceApplicationManager surfaceApplicationManager;

  private FontDao fontDao;

  private FontStyleDao fontStyleDao;

  private ContentResourceDao contentResourceDao;

  private DeviceTypeDao deviceTypeDao;

  /**
   * A single XmlUtil instance per bean is shared by the application and font parsing paths.
   */
  private XmlUtil parser = new XmlUtil();


  public void setConnectionManager(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }

  public void setWidgetAttributeDao(WidgetAttributeDao widgetAttributeDao) {
    this.widgetAttributeDao = widgetAttributeDao;
  }

  public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
    this.surfaceApplicationManager = surfaceApplicationManager;
  }

  @Autowired
  public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
    this.deviceTypeDao = deviceTypeDao;
  }

  /**
   * A null reply or a null payload ends the sync silently, unlike the font sync, which throws.
   * Each id is handled in its own try block, so one failing application is logged and the loop
   * moves on to the next.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void sendGetSurfaceAppsCommandToCentral(String qAgentId) throws QException {
    if (log.isDebugEnabled()) {
      log.debug("Retrieving Surface applications for Agent [{}] from Central", qAgentId);
    }

    QPCommand getSurfaceAppIdsToDownload = getSurfaceApplicationIdsToDownloadCommand(qAgentId);

    Result resultIdMap = connectionManager.sendCommand(getSurfaceAppIdsToDownload);
    Result resultApplication = null;
    if (resultIdMap != null && resultIdMap.getResult() != null) {

      // readUpdateMap throws the unchecked SerializationException on malformed bytes or a
      // disallowed class. That call sits outside the per-id try block, so the exception leaves
      // this method.
      Map<Integer, String> updateMap = (Map<Integer, String>) readUpdateMap((byte[]) resultIdMap.getResult());
      if (log.isDebugEnabled()) {
        log.debug("Incoming list of surface applications {}", updateMap);
      }

      for (Integer id : updateMap.keySet()) {
        try {
          // "A" and "U" fetch the application from Central, "D" removes it locally
          switch (updateMap.get(id)) {
            case "A":
            case "U":
              QPCommand getSurfaceAppCommand = getSurfaceAppCommand(id, qAgentId);
              resultApplication = connectionManager.sendCommand(getSurfaceAppCommand);
              updateSurfaceApplicationFromResult(resultApplication);
              break;
            case "D":
              // The findById result is passed to delete as it is, with no null check here.
              JiqlSurfaceApplicationJpa toBeDeleted = surfaceApplicationManager.findById(id);
              surfaceApplicationManager.delete(toBeDeleted);
              break;
            default:
              break;
          }
        } catch (Exception e) {
          log.error("Could not create or update surface application with id " + id + ". Continuing with next.",
              QException.getQPStackTrace(e));
          if (log.isDebugEnabled()) {
            log.debug("Incoming list of surface applications {}",
                resultApplication != null ? resultApplication.getResult() : "null");
          }
        }
      }
    }
  }

  /**
   * Deserializes the id-to-code map. resolveClass accepts only class names in the java.lang. and
   * java.util. packages. For example, a HashMap of Integer to String passes, while any application
   * class raises InvalidClassException before it is loaded.
   */
  private static Object readUpdateMap(byte[] data) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
          throw new InvalidClassException(name, "Unexpected class in surface application list");
        }
        return super.resolveClass(desc);
      }
    }) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      // IOException and ClassNotFoundException are both wrapped in the commons-lang runtime
      // SerializationException, so callers do not declare them.
      throw new SerializationException(e);
    }
  }

  /**
   * Only a non-null String payload is processed; any other payload is ignored without error. The
   * XML is re-encoded as UTF-8 bytes for the parser, and an unsupported charset maps to E5051.
   */
  private void updateSurfaceApplicationFromResult(Result app) throws QException {
    if (app != null && app.getResult() != null && app.getResult() instanceof String) {
      String xml = (String) app.getResult();
      InputStream is = null;
      try {
        is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new QException(QExceptionCode.E5051);
      }
      JiqlSurfaceApplicationXmlV2 surfaceApplicationXml = parser.xml2Java(is,
          JiqlSurfaceApplicationXmlV2.class);
      saveSurfaceApplication(surfaceApplicationXml);
    }
  }

  private QPCommand getSurfaceAppCommand(Integer id, String agentId) {
    QPCommand getSurfaceAppCommand = new QPCommand("GET_SURFACE_APP", CommandType.QAGENT_MANAGER);
    getSurfaceAppCommand.setParameter("surfaceAppId", id);
    getSurfaceAppCommand.setParameter("qAgentId", agentId);
    return getSurfaceAppCommand;
  }

  /**
   * The command carries the agent id and the local map of application id to modify time, built by
   * getSurfaceAppsModifiedTimes.
   */
  private QPCommand getSurfaceApplicationIdsToDownloadCommand(String qAgentId) throws QException {
    QPCommand getSurfaceAppIdsToDownload = new QPCommand("GET_SURFACE_APPS_IDS",
        CommandType.QAGENT_MANAGER);
    getSurfaceAppIdsToDownload.setParameter("qAgentId", qAgentId);
    getSurfaceAppIdsToDownload.setParameter("surfaceApps", getSurfaceAppsModifiedTimes());
    return getSurfaceAppIdsToDownload;
  }

  /**
   * A reply that is null or not a String throws E5324 with the agent id as its argument. A parsed
   * list with no fonts passes null to saveFonts, which does nothing.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void sendGetFontsCommandToCentral(String qAgentId) throws QException {

    if (log.isDebugEnabled()) {
      log.debug("Sending CMD_GET_FONTS command to Central for QAgent {}", qAgentId);
    }

    QPCommand getFontsCommand = new QPCommand("GET_FONTS", CommandType.QAGENT_MANAGER);
    getFontsCommand.setParameter("qAgentId", qAgentId);
    addFontsWithModifiedTime(getFontsCommand);

    Result result = connectionManager.sendCommand(getFontsCommand);
    if (result != null && result.getResult() != null && result.getResult() instanceof String) {
      String fontListXml = (String) result.getResult();
      InputStream is = null;
      try {
        is = new ByteArrayInputStream(fontListXml.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new QException(QExceptionCode.E5051);
      }
      JiqlFontListXml fontList = parser.xml2Java(is, JiqlFontListXml.class);
      if (log.isDebugEnabled()) {
        int size = fontList.getFonts() == null ? 0 : fontList.getFonts().size();
        log.debug("Received {} fonts from central ", size);
      }
      saveFonts(fontList.getFonts());

    } else {
      throw new QException(QExceptionCode.E5324, new String[] { qAgentId });
    }
  }

  /**
   * Fonts flagged for deletion are looked up and deleted. A QException from the lookup is only
   * logged at debug level, so a font that is already missing is skipped. Every other font goes
   * through saveFont.
   */
  private void saveFonts(List<JiqlFontXml> fonts) throws QException {
    if (fonts != null) {
      for (JiqlFontXml jiqlFontXml : fonts) {
        if (jiqlFontXml.getDelete()) {
          try {
            FontJpa toBeDeleted = fontDao.findById(jiqlFontXml.getId());
            fontDao.delete(toBeDeleted);
          } catch (QException e) {
            log.debug("Failed to find font with id: " + jiqlFontXml.getId() + " marked for deletion.");
          }
        } else {
          saveFont(jiqlFontXml);
        }
      }
    }

  }

  /**
   * A QException from the lookup is treated as "not found", so the font is created with the XML id
   * instead of updated. Each style is then looked up by its own id, updated or created, and
   * collected into the set that is finally stored on the font.
   */
  private void saveFont(JiqlFontXml jiqlFontXml) throws QException {
    FontJpa font = null;
    try {
      font = fontDao.findById(jiqlFontXml.getId());
    } catch (QException e) {
      log.debug("Failed to find font with id: " + jiqlFontXml.getId() + " when saving. It will be created instead.");
    }
    boolean isUpdate = false;
    if (null == font) {
      font = new FontJpa();
      font.setId(jiqlFontXml.getId());
    } else {
      isUpdate = true;
    }

    font.setId(jiqlFontXml.getId());
    font.setFontFamily(jiqlFontXml.getFontFamily());
    font.setFormat(jiqlFontXml.getFormat());
    font.setModifyTime(jiqlFontXml.getModifyTime());

    // For a new font, styles accumulate in this fresh set. For an update with at least one XML
    // style, the set is replaced inside the loop by the font's existing collection, so old styles
    // are kept and the XML styles are added. An updated font whose XML lists no styles gets this
    // empty set instead.
    Set<FontStyleJpa> fontStyles = new HashSet<FontStyleJpa>();
    if (jiqlFontXml.getFontStyles() != null) {
      for (JiqlFontStyleXml jiqlFontStyleXml : jiqlFontXml.getFontStyles()) {

        if (isUpdate) {
          fontStyles = font.getFontStyles();
        }

        boolean isFontStyleUpdate = false;
        FontStyleJpa fontStyleJpa = null;
        try {
          fontStyleJpa = fontStyleDao.findById(jiqlFontStyleXml.getId());
        } catch (QException e) {
          log.debug("Failed to find font style with id: " + jiqlFontStyleXml.getId()
              + " while creating the font with id: " + jiqlFontXml.getId());
        }

        if (null != fontStyleJpa) {
          isFontStyleUpdate = true;
        } else {
          fontStyleJpa = new FontStyleJpa();
          fontStyleJpa.setId(jiqlFontStyleXml.getId());
        }

        fontStyleJpa.setUrl(jiqlFontStyleXml.getUrl());
        fontStyleJpa.setWeight(jiqlFontStyleXml.getWeight());
        fontStyleJpa.setStyle(jiqlFontStyleXml.getStyle());

        JiqlContentResourceXml jiqlContentResourceXml = jiqlFontStyleXml.getContentResource();
        // The content resource path is copied only when present, so an existing style keeps its
        // previous resource when the XML omits one.
        if (null != jiqlContentResourceXml && null != jiqlContentResourceXml.getFilePath()) {
          fontStyleJpa.setContentResource(jiqlContentResourceXml.getFilePath());
        }

        // The instance returned by update or create, not the one that was built, is the one added
        // to the style set.
        if (isFontStyleUpdate) {
          fontStyleJpa = fontStyleDao.update(fontStyleJpa);
        } else {
          fontStyleJpa = fontStyleDao.create(fontStyleJpa);
        }

        fontStyles.add(fontStyleJpa);
      }
    }
    font.setFontStyles(fontStyles);
    if (isUpdate) {
      fontDao.update(font);
    } else {
      fontDao.create(font);
    }

  }

  /**
   * Builds the "fonts" parameter as id string to epoch milliseconds. For example, font 7 last
   * modified at 1000 ms becomes the entry "7" -> 1000L. A null result from getAll yields an empty
   * map.
   */
  private void addFontsWithModifiedTime(QPCommand getFontsCommand) throws QException {
    List<FontJpa> oldFonts = fontDao.getAll();

    HashMap<String, Serializable> fontsMap = new HashMap<String, Serializable>();
    if (oldFonts != null) {
      for (FontJpa font : oldFonts) {
        fontsMap.put(font.getId().toString(), font.getModifyTime().getTime());
      }
    }
    getFontsCommand.setParameter("fonts", fontsMap);
  }

  /**
   * Same shape as the font map, built from the manager's id-to-Date map. A null map gives an empty
   * result, so Central receives no known applications.
   */
  private HashMap<String, Serializable> getSurfaceAppsModifiedTimes() throws QException {
    Map<Integer, Date> modifiedTimes = surfaceApplicationManager.getSurfaceAppModifiedTimes();
    HashMap<String, Serializable> surfacesMap = new HashMap<String, Serializable>();
    if (modifiedTimes != null) {
      for (Integer surfaceId : modifiedTimes.keySet()) {
        surfacesMap.put(surfaceId.toString(), modifiedTimes.get(surfaceId).getTime());
      }
    }
    return surfacesMap;
  }

  /**
   * Here a null result from findById means "create". The device type is resolved by the id carried
   * in the XML before it is set on the application.
   */
  protected void saveSurfaceApplication(JiqlSurfaceApplicationXmlV2 jiqlSurfaceApplicationXml) throws QException {
    JiqlSurfaceApplicationJpa surfaceApplication = surfaceApplicationManager
        .findById(jiqlSurfaceApplicationXml.getId());
    boolean isUpdate = false;
    if (null == surfaceApplication) {
      surfaceApplication = new JiqlSurfaceApplicationJpa();
      surfaceApplication.setId(jiqlSurfaceApplicationXml.getId());
    } else {
      isUpdate = true;
    }
    surfaceApplication.setHtml(jiqlSurfaceApplicationXml.getHtml());
    surfaceApplication.setModifyTime(jiqlSurfaceApplicationXml.getModifyTime());
    surfaceApplication.setName(jiqlSurfaceApplicationXml.getName());
    
    surfaceApplication.setCallpageEnabled(jiqlSurfaceApplicationXml.getCallpageEnabled());
    surfaceApplication.setTimeBeforeRestart(jiqlSurfaceApplicationXml.getTimeBeforeRestart());
    surfaceApplication.setSurfaceType(jiqlSurfaceApplicationXml.getSurfaceType());
    DeviceTypeJpa deviceType = deviceTypeDao.findById(jiqlSurfaceApplicationXml.getDeviceType());
    surfaceApplication.setDeviceType(deviceType);
    surfaceApplication.setWidth(jiqlSurfaceApplicationXml.getWidth());
    surfaceApplication.setHeight(jiqlSurfaceApplicationXml.getHeight());

    // On update, the XML attributes are merged into the entity's existing list in place rather
    // than replacing the list. On create, the converted list is set directly.
    if (isUpdate) {
      updateWidgetAttributes(surfaceApplication.getWidgetAttributes(),
          xmlAttributesToJpa(jiqlSurfaceApplicationXml.getWidgetAttributes()));
      surfaceApplicationManager.update(surfaceApplication);
    } else {
      surfaceApplication.setWidgetAttributes(xmlAttributesToJpa(jiqlSurfaceApplicationXml.getWidgetAttributes()));
      surfaceApplicationManager.create(surfaceApplication);
    }
  }

  /**
   * Copies each XML attribute, keeping its id, into a new entity. A null input returns an empty
   * list, so an update with no attributes in the XML deletes all existing ones.
   */
  private List<JiqlWidgetAttributeJpa> xmlAttributesToJpa(List<JiqlWidgetAttributeXml> widgetAttributes) {
    List<JiqlWidgetAttributeJpa> jpaList = new ArrayList<JiqlWidgetAttributeJpa>();
    if (widgetAttributes == null) {
      return jpaList;
    }
    for (JiqlWidgetAttributeXml attr : widgetAttributes) {
      JiqlWidgetAttributeJpa jpa = new JiqlWidgetAttributeJpa();
      jpa.setId(attr.getId());
      jpa.setDescription(attr.getDescription());
      jpa.setKey(attr.getKey());
      jpa.setName(attr.getName());
      jpa.setType(attr.getType());
      jpa.setValue(attr.getValue());
      jpa.setWidgetComponentId(attr.getWidgetComponentId());
      jpa.setWidgetIdentifier(attr.getWidgetIdentifier());
      jpaList.add(jpa);
    }
    return jpaList;
  }

  /**
   * Merges by id. Matching stored attributes get the XML fields, XML attributes with no match are
   * appended, and stored attributes whose id did not appear are deleted. Example: stored ids {1,
   * 2} and XML ids {2, 3} leave 2 updated, 3 appended and 1 deleted; foundList ends as [2, 3].
   */
  private void updateWidgetAttributes(List<JiqlWidgetAttributeJpa> dbWidgetAttributes,
      List<JiqlWidgetAttributeJpa> xmlAttributes) throws QException {
    List<Integer> foundList = new ArrayList<Integer>();
    for (JiqlWidgetAttributeJpa xml : xmlAttributes) {
      boolean found = false;
      for (JiqlWidgetAttributeJpa db : dbWidgetAttributes) {
        if (xml.getId().equals(db.getId())) {
          db.setDescription(xml.getDescription());
          db.setKey(xml.getKey());
          db.setName(xml.getName());
          db.setType(xml.getType());
          db.setValue(xml.getValue());
          db.setWidgetComponentId(xml.getWidgetComponentId());
          db.setWidgetIdentifier(xml.getWidgetIdentifier());
          found = true;
          foundList.add(db.getId());
          break;
        }
      }
      // An appended attribute's id is recorded in foundList too, so the cleanup pass below does
      // not delete it.
      if (!found) {
        foundList.add(xml.getId());
        dbWidgetAttributes.add(xml);
      }
    }
    // Removing through the iterator lets the list shrink during the pass without a
    // ConcurrentModificationException. The DAO delete runs before the removal from the list.
    Iterator<JiqlWidgetAttributeJpa> i = dbWidgetAttributes.iterator();
    while (i.hasNext()) {
      JiqlWidgetAttributeJpa db = i.next();
      if (!foundList.contains(db.getId())) {
        widgetAttributeDao.delete(db);
        i.remove();
      }

    }
  }

  public void setFontDao(FontDao fontDao) {
    this.fontDao = fontDao;
  }

  public void setFontStyleDao(FontStyleDao fontStyleDao) {
    this.fontStyleDao = fontStyleDao;
  }

  public void setContentResourceDao(ContentResourceDao contentResourceDao) {
    this.contentResourceDao = contentResourceDao;
  }
}
