/*
 * Turns branch publish lifecycle events and branch commands into agent messages, stored state
 * changes and XML replies. Publish and delete events go to the agent over the web socket server.
 * Deployed, failed and retrieved events update the published-config DAO. When an agent reports its
 * branches, handleCmdBranchesGet compares them with the published set and queues an internal
 * BRANCH_PUBLISH or BRANCH_DELETE event for each. It then replies with the list of published
 * branches as XML. Single-branch requests serialize the stored published XML, rewriting it to
 * match the XML version the agent asks for.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cfm.manager.BranchXmlUtil;
import com.raltarel.qp.core.aaa.util.UTF8Util;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigDao;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchInfoListXml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class BranchPublishManagerBean implements BranchPublishManager {
    
    /**
     * One logger per bean instance; several handlers build their log parameters only when debug is
     * enabled.
     */
    private final Logger log = LoggerFactory.getLogger(BranchPublishManagerBean.class.getName());

    /**
     * Injected through setWebSocketServer rather than a field annotation; used to push events
     * straight to a named agent.
     */
    private WebSocketServer webSocketServer;

    @EJB
    private LicenseManager licenseManager;

    @EJB
    private MessageSender messageSender;

    @EJB
    private BranchDao branchDao;

    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;

    private BranchPublishedConfigDao branchPublishedConfigDao;

    private PublishConfigurationManager publishConfigurationManager;

    private WidgetManager widgetManager;

    /**
     * Created inline, not injected; it turns a live BranchJpa into JiqlBranchXml for the central
     * branch-info request.
     */
    private BranchXmlUtil branchXmlUtil = new BranchXmlUtil();

    private XmlUtil xmlUtil;

    /**
     * Encodes stored XML to bytes before it is parsed; setUtf8Util can replace this default
     * instance.
     */
    private UTF8Util utf8Util = new UTF8Util();

    /**
     * Forwards the publish event unchanged to the agent named in the event; no database state is
     * touched here.
     */
    @Override
    public void handleEvtBranchPublish(Event evt) throws QException {
        Integer branchId = (Integer) evt.getParameter("branchId");
        String branchName = (String) evt.getParameter("branchName");
        String qAgentId = evt.getParameter("qAgentId").toString();
        // The branch id must be present for the event to be forwarded; when it is null, only the
        // debug log runs.
        if (branchId != null && qAgentId != null) {
            webSocketServer.sendEvent(qAgentId, evt);
        }
        if (log.isDebugEnabled()) {
            if (branchName == null) {
                log.debug("Sending EVT_BRANCH_PUBLISH to Queue Agent {}, for branch with id {}", qAgentId, branchId);
            } else {
                Object[] params = {qAgentId, branchName, branchId};
                log.debug("Sending EVT_BRANCH_PUBLISH to Queue Agent {}, for branch {} with id {}", params);
            }
        }
    }

    /**
     * Forwards the delete event to the agent, then removes the stored published configuration and
     * its timestamps.
     */
    @Override
    public void handleEvtBranchDelete(Event evt) throws QException {
        Integer branchId = (Integer) evt.getParameter("branchId");
        String qAgentId = evt.getParameter("qAgentId").toString();
        // Both ids must be present; otherwise nothing is sent or deleted and only a warning is
        // logged.
        if (branchId != null && qAgentId != null) {
            webSocketServer.sendEvent(qAgentId, evt);
            BranchPublishedConfigJpa publishedConfiguration = (BranchPublishedConfigJpa) branchPublishedConfigDao.findById(branchId);
            // Stored data is removed only when the published config belongs to the agent that
            // asked. A delete from some other agent leaves another agent's publication intact.
            if (publishedConfiguration != null && qAgentId.equals(publishedConfiguration.getAgentId())) {
                log.debug("Deleting published configuration and timestamps for branch {} on agent {}.", branchId, qAgentId);
                branchPublishedConfigDao.deleteById(branchId);
                configurationTimestampManager.deleteTimestampsForBranch(branchId);
            } else {
                log.warn("Received a BRANCH_DELETE event for branch {} and agent {}, but unable to locate a published configuration for that combination.", branchId, qAgentId);
            }
        } else {
            log.warn("Unable to handle BRANCH_DELETE event, branch id or agent id is null. branch id: {}, agent id: {}", branchId, qAgentId);
        }
    }

    /**
     * Syncs an agent's branch list against what is published for it. For example, if the agent
     * reports [1, 2, 3] and branches [2, 4] are published, publish events go for 2 and 4 and
     * delete events for 1 and 3.
     */
    @Override
    public QPResult handleCmdBranchesGet(Command cmd) throws QException {
        if (log.isDebugEnabled()) {
            String qAgentId = cmd.getParameter("qAgentId").toString();
            log.debug("handleGetBranchesCommand, CMD_GET_BRANCHES, QAgent {}", qAgentId);
        }
        String qAgentId = cmd.getParameter("qAgentId").toString();
        // This list is taken from the command and changed in place. Published ids are removed from
        // it, so what remains afterwards are the branches to delete.
        List<Integer> qAgentBranchIds = (List) cmd.getParameter("branches");
        List<BranchInfoXml> publishedBranches = getPublishedBranchConfigurations(qAgentId);
        if (publishedBranches != null) {
            Map<String, String> widgetVersions = widgetManager.getAllWidgetVersions();
            for (BranchInfoXml branchInfoXml : publishedBranches) {
                Map<ConfigurationGroup, String> branchTimestamps = configurationTimestampManager
                        .getTimeStampsForBranch(qAgentId, branchInfoXml.getId());
                // Each published branch gets a publish event with its version, its per-group
                // timestamps and the widget versions. The widget versions are fetched once for all
                // branches.
                sendBranchEventInternal("BRANCH_PUBLISH", qAgentId, branchInfoXml.getId(), branchInfoXml.getVersion(),
                        branchTimestamps, widgetVersions);
                // Removal happens only after the publish event has been queued; the ids left
                // behind feed the delete loop below.
                if (qAgentBranchIds.contains(branchInfoXml.getId())) {
                    qAgentBranchIds.remove(branchInfoXml.getId());
                }
            }
        }
        // Branches the agent still has but that are no longer published get deleted
        for (Integer branchId : qAgentBranchIds) {
            // Delete events carry no version, timestamps or widget versions, so
            // sendBranchEventInternal leaves the JSON parameters out.
            sendBranchEventInternal("BRANCH_DELETE", qAgentId, branchId, null, null, null);
        }
        // The reply lists the published branches for this agent, looked up again through the DAO.
        String xml = getBranchInfoListXml(qAgentId);
        return new QPResult(xml);
    }

    /**
     * Builds a CFM_CONFIG QPEvent and sends it to the INTERNAL message destination rather than
     * straight to the agent.
     */
    private void sendBranchEventInternal(String eventName, String qAgentId, Integer branchId,
            Integer version, Map<ConfigurationGroup, String> branchTimestamps, Map<String, String> widgetVersions)
            throws QException {
        QPEvent branchEvent = new QPEvent(eventName, EventType.CFM_CONFIG);
        branchEvent.setParameter("branchId", branchId);
        branchEvent.setParameter("version", version);
        branchEvent.setParameter("qAgentId", qAgentId);
        // Timestamp and widget-version maps are added as JSON strings only when given, so delete
        // events lack both parameters.
        if (branchTimestamps != null) {
            branchEvent.setParameter("branchUpdateTimeStamps", JsonUtil.convert(branchTimestamps));
        }
        if (widgetVersions != null) {
            branchEvent.setParameter("widgetVersions", JsonUtil.convert(widgetVersions));
        }
        // Delivery goes through the message sender; any QException it throws propagates to the
        // command caller.
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, branchEvent);
    }

    /**
     * Returns live branch XML only for agent id "central" with a branch id and no version. Every
     * other combination returns null.
     */
    @Override
    public QPResult handleCmdBranchGetInfo(Command cmd) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("handleGetBranchInfoCommand {} for QAgent {}", cmd.getParameter("qAgentId"));
        }
        String branchXml = null;
        QPResult result = null;
        String agentId = cmd.getParameter("qAgentId").toString();
        // The branch id is parsed from its string form, so both Integer and numeric String
        // parameters are accepted.
        if (agentId.equals("central") && (cmd.getParameter("branchId") != null) && cmd.getParameter("version") == null) {
            Integer branchId = Integer.parseInt(cmd.getParameter("branchId").toString());
            branchXml = getBranchXMLConfigForBranchId(branchId);
            result = new QPResult(branchXml);
        }
        return result;
    }

    /**
     * Returns stored published XML for a branch, or a "No license" result when the license check
     * fails.
     */
    @Override
    public QPResult handleCmdBranchGet(Command cmd) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("handleGetBranchCommand {} for QAgent {}", cmd.getParameter("qAgentId"));
        }
        // checkLicense returns true when the license is missing, so true here short-circuits the
        // request.
        if (checkLicense()) {
            return new QPResult("No license");
        }
        String agentId = (String) cmd.getParameter("qAgentId");
        Integer branchId = (Integer) cmd.getParameter("branchId");
        Integer version = (Integer) cmd.getParameter("version");
        Integer branchXmlVersion = (Integer) cmd.getParameter("branchXmlVersion");
        // An absent branchXmlVersion defaults to 1, which selects the V1 conversion.
        branchXmlVersion = branchXmlVersion == null ? 1 : branchXmlVersion;
        String branchXml = getBranchXMLConfig(branchId, version, branchXmlVersion, agentId);
        return new QPResult(branchXml);
    }

    /**
     * Inverted flag: false when licenseManager.checkLicense() passes, true when it throws a
     * QException.
     */
    protected boolean checkLicense() {
        try {
            licenseManager.checkLicense();
            return false;
        } catch (QException e) {
            return true;
        }
    }

    /**
     * Reads the current branch entity, not the published snapshot. If the branch is not found, an
     * empty JiqlBranchXml is serialized instead.
     */
    private String getBranchXMLConfigForBranchId(Integer branchId) throws QException {
        JiqlBranchXml jiqlBranchXml = new JiqlBranchXml();
        BranchJpa branchJpa = branchDao.getBranch(branchId);
        if (branchJpa != null) {
            jiqlBranchXml = branchXmlUtil.getJiqlBranchXml(branchJpa);
        }
        String xml = getXMLUtil().java2Xml(jiqlBranchXml);
        log.debug(xml);
        return xml;
    }

    /**
     * Wraps the agent's published BranchInfoXml entries in a list element and serializes them to
     * XML.
     */
    private String getBranchInfoListXml(String jiqlId) throws QException {
        JiqlBranchInfoListXml jiqlConfigurationXml = new JiqlBranchInfoListXml();
        List<BranchInfoXml> branchInfoXmlList = getPublishedBranchConfigurations(jiqlId);
        jiqlConfigurationXml.setBranches(branchInfoXmlList);
        String xml = getXMLUtil().java2Xml(jiqlConfigurationXml);
        log.debug(xml);
        return xml;
    }

    /**
     * Lazily creates one XmlUtil per bean instance; all XML parsing and serialization here goes
     * through it.
     */
    private XmlUtil getXMLUtil() {
        if (xmlUtil == null) {
            xmlUtil = new XmlUtil();
        }
        return xmlUtil;
    }

    /**
     * Protected so a subclass can supply the published list without the DAO.
     */
    protected List<BranchInfoXml> getPublishedBranchConfigurations(String qagentId) throws QException {
        return branchPublishedConfigDao.getBranchConfigurationForAgent(qagentId);
    }

    /**
     * Looks up the published config by branch id, or by version and agent when the branch id is
     * null. It then converts the stored XML for the requested format.
     */
    private String getBranchXMLConfig(Integer branchId, Integer version, int branchXmlVersion, String agentId) throws QException {
        BranchPublishedConfigJpa branchPublishedConfigJpa;
        // A branch id takes precedence; version and agentId are ignored whenever it is present.
        if (branchId != null) {
            branchPublishedConfigJpa = (BranchPublishedConfigJpa) branchPublishedConfigDao.findById(branchId);
        } else {
            branchPublishedConfigJpa = branchPublishedConfigDao.findByVersion(version, agentId);
        }
        String branchConfigXml = null;
        if (branchPublishedConfigJpa != null) {
            // Both cases start from the same stored XML; only the rewrite applied afterwards
            // differs.
            switch (branchXmlVersion) {
                case 1:
                    branchConfigXml = branchPublishedConfigJpa.getXmlConfig();
                    branchConfigXml = getPublishedBranchConfigV1(branchConfigXml);
                    break;
                case 2:
                    branchConfigXml = branchPublishedConfigJpa.getXmlConfig();
                    branchConfigXml = getPublishedBranchConfigV2(branchConfigXml);
                    break;
                // Any branchXmlVersion other than 1 or 2 leaves the result null without throwing.
                default:
                    // Do nothing
                    break;
            }
            return branchConfigXml;
        } else {
            // The error carries the branch id as text. When the lookup was by version, this is the
            // string "null".
            throw new QException(QExceptionCode.E8001, new String[]{String.valueOf(branchId)});
        }
    }

    /**
     * Strips device resources and rewrites class names and config placeholders for older agents.
     */
    protected String getPublishedBranchConfigV1(String xml) {
        // If parsing or serialization fails, the catch keeps the original XML, and the string
        // replacements below still run on it.
        try {
            byte[] bytes = utf8Util.getBytes(xml);
            JiqlBranchXml jiqlBranchXml = getXMLUtil().xml2Java(new ByteArrayInputStream(bytes), JiqlBranchXml.class);
            for (JiqlUnitXml jiqlUnitXml : jiqlBranchXml.getUnits()) {
                for (JiqlDeviceXml jiqlDeviceXml : jiqlUnitXml.getDevices()) {
                    // Clears resources on every device of every unit before the branch is
                    // serialized again.
                    jiqlDeviceXml.setResources(null);
                }
            }
            xml = getXMLUtil().java2Xml(jiqlBranchXml);
        } catch (Exception e) {
            // Without debug, only the exception message is logged; the full XML is logged only
            // when debug is on.
            if (!log.isDebugEnabled()) {
                log.warn("Could not decode branch configuration for older agent [{}]. "
                        + "Enable debug on {} to view full message and publish a single branch to not flood the log",
                        e.getMessage(),
                        getClass().getName());
            } else {
                log.warn("Could not decode branch configuration for older agent [{}]. "
                        + "Older agent may not have any devices with the attribute 'resources' set. "
                        + "Review the Unit Type Template. The failing xml \n{}", e.getMessage(), xml);
            }
        }
        // These replacements run whether or not parsing succeeded. They move class names to the
        // com.raltarel.q.common package and swap the two config placeholders for the V1 forms.
        xml = xml.replace("com.raltarel.qp.core.common.QPCommand", "com.raltarel.q.common.QPCommand");
        xml = xml.replace("com.raltarel.qp.core.common.QPEvent", "com.raltarel.q.common.QPEvent");
        xml = xml.replace("com.raltarel.qp.core.common.QPResult", "com.raltarel.q.common.QPResult");
        xml = xml.replace("${cfg:agent.ipAddress}", "${cfg:ip}");
        xml = xml.replace("${cfg:agent.http.port}", "${cfg:jiql.http.port}");
        return xml;
    }

    /**
     * Performs the reverse placeholder swap to the V1 rewrite and replaces the protocol
     * placeholder with the literal "http".
     */
    private String getPublishedBranchConfigV2(String xml) {
        // The protocol placeholder is replaced first; the ip and port placeholders are then mapped
        // to their agent.* forms.
        xml = xml.replace("${cfg:jiql.http.protocol}", "http");
        xml = xml.replace("${cfg:ip}", "${cfg:agent.ipAddress}");
        xml = xml.replace("${cfg:jiql.http.port}", "${cfg:agent.http.port}");
        return xml;
    }

    /**
     * Marks the given branch version as deployed, then evicts the branch from the publish
     * configuration manager's cache.
     */
    @Override
    public void handleEvtBranchDeployed(Event evt) throws QException {
        Integer branchId = (Integer) evt.getParameter("branchId");
        Integer version = (Integer) evt.getParameter("version");
        // The deployed state is recorded before the cache eviction, so the next cache load
        // reflects it.
        branchPublishedConfigDao.setBranchConfigDeployed(branchId, version);
        publishConfigurationManager.removeBranchFromCache(branchId);
        if (log.isDebugEnabled()) {
            String qAgentId = evt.getParameter("qAgentId").toString();
            Object[] prms = {qAgentId, branchId, version};
            log.debug("Branch DEPLOYED, agentId: {}; branchId: {}; version: {}; message: {}", prms);
        } else {
            // At info level the branch name is looked up through branchDao.getBranch.
            log.info("Branch {} successfully deployed.", branchDao.getBranch(branchId).getName());
        }
    }

    /**
     * Records the failure with its message against the branch and version; this handler declares
     * no QException.
     */
    @Override
    public void handleEvtBranchPublishFail(Event evt) {
        Integer branchId = (Integer) evt.getParameter("branchId");
        Integer version = (Integer) evt.getParameter("version");
        // The message defaults to an empty string when the event carries no eventData.
        String message = "";
        if (evt.getParameter("eventData") != null) {
            message = evt.getParameter("eventData").toString();
        }
        if (log.isDebugEnabled()) {
            String qAgentId = evt.getParameter("qAgentId").toString();
            Object[] prms = {qAgentId, branchId, version, message};
            log.debug("Branch publish FAILED, agentId: {}; branchId: {}; version: {}; message: {}", prms);
        }
        // The failure is stored whether or not debug logging ran.
        branchPublishedConfigDao.setBranchPublishFailed(branchId, version, message);
    }

    /**
     * Marks the branch version as retrieved by the agent; the stored state changes, and nothing is
     * sent back.
     */
    @Override
    public void handleEvtBranchConfigRetrieved(Event evt) {
        Integer branchId = (Integer) evt.getParameter("branchId");
        Integer version = (Integer) evt.getParameter("version");
        if (log.isDebugEnabled()) {
            String qAgentId = evt.getParameter("qAgentId").toString();
            Object[] prms = {qAgentId, branchId, version};
            log.debug("Branch CONFIGURATION RETRIEVED, agentId: {}; branchId: {}; version: {}", prms);
        }
        branchPublishedConfigDao.setBranchConfigRetrieved(branchId, version);
    }

    /**
     * Setter injection for the published-config DAO; nearly every handler here depends on it.
     */
    @EJB
    public void setBranchPublishedConfigDao(BranchPublishedConfigDao branchPublishedConfigDao) {
        this.branchPublishedConfigDao = branchPublishedConfigDao;
    }

    @EJB
    public void setPublishConfigurationManager(PublishConfigurationManager publishConfigurationManager) {
        this.publishConfigurationManager = publishConfigurationManager;
    }

    @EJB
    public void setWidgetManager(WidgetManager widgetManager) {
        this.widgetManager = widgetManager;
    }

    /**
     * Setter injection lets the web socket server be supplied directly as well as by the
     * container.
     */
    @EJB
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    /**
     * Not container-injected; it replaces the UTF8Util created inline.
     */
    public void setUtf8Util(UTF8Util utf8Util) {
        this.utf8Util = utf8Util;
    }
}
