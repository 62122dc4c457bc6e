/*
 * Builds a branch's queue-agent configuration as a JIQL XML model, validates it, stores it as a
 * new published version, and announces that version as an internal event. publishBranch drives the
 * sequence inside one bean-managed UserTransaction: it reads the branch entity, turns it into
 * branch XML, and has injected managers add units, service groups, work profiles and marks. It
 * then validates the model, serialises and stores it, commits, and sends the event. The other
 * methods read, list and delete published configurations through the DAOs. A static map shared by
 * every bean instance caches each branch's published service list; it is filled lazily from stored
 * XML and cleared per branch by removeBranchFromCache.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cfm.manager.BranchXmlUtil;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.config.api.dto.BranchConfigDTO;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfig;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigDao;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlCfmXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceGroupXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.core.xml.qagent.validator.JiqlXmlValidatorFactory;
import com.raltarel.qp.core.xml.qagent.validator.XmlValidator;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With bean-managed transactions the container starts no transaction for these methods, so
 * publishBranch demarcates its own through the EJBContext.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class PublishConfigurationManagerBean implements PublishConfigurationManager {

    private final Logger log = LoggerFactory.getLogger(PublishConfigurationManagerBean.class.getName());

    /**
     * Source of the UserTransaction that publishBranch begins, commits and rolls back.
     */
    @Resource
    private EJBContext context;
    private BranchDao branchDao;
    private BranchPublishedConfigDao branchPublishedConfigDao;
    private UnitPublishManager unitPublishManagerBean;
    private ServiceGroupPublishManager serviceGroupPublishManager;
    private WorkProfilePublishManager workProfilePublishManager;
    private MarkPublishManager markPublishManager;
    private MessageSender messageSender;
    private ConfigurationTimestampManager configurationTimestampManager;
    /**
     * Created per bean instance rather than injected; it turns a BranchJpa into the root
     * JiqlBranchXml that the other managers fill in.
     */
    private BranchXmlUtil branchXmlUtil = new BranchXmlUtil();

    /**
     * Static, so every pooled stateless instance shares one cache keyed by branch id.
     * publishBranch does not touch it, so a caller must call removeBranchFromCache before later
     * reads can see a newly published version.
     */
    static private Map<Integer, List<JiqlServiceXml>> servicesCache = new ConcurrentHashMap<>();

    /**
     *
     * This method publishes a Branch.
     *
     * It runs in its own bean-managed transaction.
     * When all persistence sections are done without error, the transaction is completed and the publishing is active.
     *
     * @param branchId
     * @throws QException
     */
    @Override
    public void publishBranch(Integer branchId) throws QException {

        // Fetched before the try block so the catch block can roll back the same transaction.
        UserTransaction tx = context.getUserTransaction();

        try {
            // Everything from reading the branch to storing the published config runs in this one
            // transaction, so a failure at any step, validation included, stores no new version.
            tx.begin();

            // Get branch and construct the branch XML from it.
            BranchJpa branchJpa = branchDao.getBranch(branchId);
            JiqlBranchXml jiqlBranchXml = branchXmlUtil.getJiqlBranchXml(branchJpa);

            // Fill the JIQL XML model from DB:
            // ---------------------------
            // Units
            unitPublishManagerBean.addUnits(jiqlBranchXml, branchJpa);

            // Service groups
            JiqlCfmXml jiqlCfmXml = new JiqlCfmXml();
            // The cfm node is attached before it is filled, so the service-group, work-profile and
            // mark managers all write into the same instance that is already reachable from
            // jiqlBranchXml.
            jiqlBranchXml.setCfm(jiqlCfmXml);
            // Only the id is passed; the service-group manager resolves the branch profile itself.
            serviceGroupPublishManager.addServiceGroupsXml(jiqlCfmXml, branchJpa.getId());

            // Work Profile
            workProfilePublishManager.addWorkProfiles(jiqlCfmXml, branchJpa);

            // Marks
            markPublishManager.addMarks(jiqlCfmXml, branchJpa);

            // Validate XML configuration:
            validateXmlConfiguration(jiqlBranchXml);

            // Create Branch Published Configuration object, store in database
            // ----------------------------- 
            Integer version = createPublishedBranchConfig(jiqlBranchXml, branchJpa);

            // The event is sent only after the commit, so the version it announces is already
            // stored.
            tx.commit();
            // version is the number the DAO assigned when it persisted the config.
            sendPublishBranchMessage(branchJpa, version);

        } catch (Throwable txException) {
            // Throwable is caught so that runtime exceptions and errors also trigger a rollback
            // before being reported as E5305.
            try {
                if (tx != null) {
                    // A failed rollback is only logged, so the caller still receives the original
                    // publishing failure.
                    tx.rollback();
                }
            } catch (Exception e) {
                // Do not take down the whole operation for this.
                log.error("Error when attempting to roll back transaction. Message: " + e.getMessage());
            }
            log.warn("Publishing failed for branch {}, error message: {}", branchId, txException.getMessage());

            // Every failure, including a QException from validation, is rethrown as E5305 with
            // only the original message text as a parameter.
            throw new QException(QExceptionCode.E5305, new String[]{txException.getMessage()});
        }
    }

    /**
     * JiqlXmlValidatorFactory picks the validator from the built model; a QException from validate
     * aborts publishBranch and rolls the transaction back.
     */
    private void validateXmlConfiguration(JiqlBranchXml jiqlBranchXml) throws QException {
        XmlValidator validator = JiqlXmlValidatorFactory.getValidator(jiqlBranchXml);
        validator.validate(jiqlBranchXml);
    }

    /**
     * Serialises the whole branch model to XML text and stores it with the branch id and agent id.
     * The entity that publish returns supplies the version number.
     */
    protected Integer createPublishedBranchConfig(JiqlBranchXml jiqlBranchXml, BranchJpa branchJpa) throws QException {
        XmlUtil xmlUtil = new XmlUtil();

        String data = xmlUtil.java2Xml(jiqlBranchXml);
        BranchPublishedConfigJpa config = new BranchPublishedConfigJpa(branchJpa.getId(), branchJpa.getAgentId(), data);
        config.setDescription(constructDescription(branchJpa));

        BranchPublishedConfigJpa publishedConfigJpa = branchPublishedConfigDao.publish(config);
        return publishedConfigJpa.getVersion();
    }

    @EJB
    public void setBranchPublishedConfigDao(BranchPublishedConfigDao branchPublishedConfigDao) {
        this.branchPublishedConfigDao = branchPublishedConfigDao;
    }

    /**
     * Joins the branch profile name and the equipment profile name with a colon: "Standard" and
     * "Kiosk" give "Standard:Kiosk". A missing profile throws a NullPointerException, which
     * publishBranch reports as E5305.
     */
    private String constructDescription(BranchJpa branchJpa) {
        return branchJpa.getBranchProfile().getName() + ":" + branchJpa.getEquipmentProfile().getName();
    }

    @Override
    public BranchPublishedConfig getPublishedBranch(Integer branchId) throws QException {
        // Uses the same DAO lookup as getBranchPublishedConfiguration, but here exceptions reach
        // the caller.
        return branchPublishedConfigDao.findById(branchId);
    }

    /**
     * Builds a BRANCH_PUBLISH event of type CFM_CONFIG carrying the branch id, name, version and
     * queue agent id. The branch's configuration timestamps are added as JSON only when a map
     * exists. Send failures are logged, not thrown, so a publish can succeed even when the event
     * is not delivered.
     */
    public void sendPublishBranchMessage(BranchJpa branch, Integer version) throws QException {
        QPEvent publishBranchEvent = new QPEvent("BRANCH_PUBLISH", EventType.CFM_CONFIG);
        publishBranchEvent.setParameter("branchId", branch.getId());
        publishBranchEvent.setParameter("branchName", branch.getName());
        publishBranchEvent.setParameter("version", version);
        publishBranchEvent.setParameter("qAgentId", branch.getQueueAgent().getId());
        
        // Timestamps are looked up by agent id together with branch id.
        Map<ConfigurationGroup, String> branchTimestamps = configurationTimestampManager.getTimeStampsForBranch(branch.getAgentId(), branch.getId());
        if(branchTimestamps != null) {
            publishBranchEvent.setParameter("branchUpdateTimeStamps", JsonUtil.convert(branchTimestamps));
        }

        try {
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, publishBranchEvent, false);
        } catch (QException e) {
            log.error(e.getMessage());
        }
    }

    /**
     *
     * Returns the requested published branch
     *
     * @param branchId
     * @return null if nothing is found
     */
    @Override
    public BranchPublishedConfigJpa getBranchPublishedConfiguration(Integer branchId) {
        // Stays null when nothing is found or when the DAO throws; the exception is logged at
        // debug level only.
        BranchPublishedConfigJpa configJpa = null;
        try {
            configJpa = branchPublishedConfigDao.findById(branchId);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not get BranchPublishedConfig for branch {}", branchId, QException.getQPStackTrace(e));
            }
        }
        return configJpa;
    }

    @Override
    public List<BranchConfigDTO> getAllDeployedBranches() {
        // Keeps only states whose publish state equals "DEPLOYED" exactly (case-sensitive) and
        // returns branch id and version for each; with none it returns an empty list.
        final List<BranchConfigDTO> returnList = new ArrayList<>();
        final List<BranchPublishState> branchPublishedStates = branchPublishedConfigDao.getBranchPublishedStates();
        for (BranchPublishState branchPublishedState : branchPublishedStates) {
            if ("DEPLOYED".equals(branchPublishedState.getPublishState())) {
                returnList.add(new BranchConfigDTO(branchPublishedState.getBranchId(), branchPublishedState.getVersion()));
            }
        }
        return returnList;
    }

    @Override
    public List<Integer> getPublishedBranchIDs() {
        return branchPublishedConfigDao.getPublishedBranchIDs();
    }

    @Override
    public void removeBranchPublish(Integer branchId) throws QException {
        branchPublishedConfigDao.deleteById(branchId);
    }

    @Override
    public void removeAllPublishedBranchConfigurations() throws QException {
        branchPublishedConfigDao.deleteAll();
    }

    @Override
    public List<BranchPublishState> getBranchesPublishStates(int from, int to, String sortField, boolean ascending, String searchCriteria) {
       // Reads through branchDao, not the published-config DAO, passing the paging, sorting and
       // search arguments through unchanged.
       List<BranchPublishState>result = branchDao.getBranchList(from, to, sortField, ascending, searchCriteria);
       return result;
    }

    @Override
    public List<JiqlServiceXml> getPublishedServicesForBranch(Integer branchId) throws QException {
        // The first call for a branch reads and parses the stored XML; later calls return the same
        // cached list instance.
        if (servicesCache.containsKey(branchId)) {
            return servicesCache.get(branchId);
        }

        List<JiqlServiceXml> serviceList = readPublishedServiceListFromDatabase(branchId);
        // An empty list for an unpublished branch is cached too, so it stays empty after a later
        // publish until removeBranchFromCache is called.
        servicesCache.put(branchId, serviceList);

        return serviceList;
    }

    @Override
    public void removeBranchFromCache(Integer branchId) {
        servicesCache.remove(branchId);
    }

    /**
     * Parses the stored XML back into a JiqlBranchXml and collects the services of all its service
     * groups, in group order.
     */
    private List<JiqlServiceXml> readPublishedServiceListFromDatabase(Integer branchId) throws QException {
        List<JiqlServiceXml> publishedServices = new ArrayList<>();
        BranchPublishedConfig jpa = getBranchPublishedConfiguration(branchId);
        if (jpa == null) {
            // Returns an empty list when the branch has no published config or the lookup failed.
            return publishedServices;
        }
        XmlUtil xmlUtil = new XmlUtil();
        JiqlBranchXml xml = null;
        try {
            // getBytes(String) declares a checked encoding exception, so the catch is required;
            // the failure is reported as E5051.
            xml = xmlUtil.xml2Java(new ByteArrayInputStream(jpa.getXmlConfig().getBytes("UTF-8")), JiqlBranchXml.class);
        } catch (UnsupportedEncodingException e) {
            throw new QException(QExceptionCode.E5051);
        }

        // Skips groups that are null or have no services; a service that appears in several groups
        // is added once per group.
        for (JiqlServiceGroupXml serviceGroupXml : xml.getCfm().getServiceGroups()) {
            if (serviceGroupXml != null && serviceGroupXml.getServices() != null && !serviceGroupXml.getServices().isEmpty()) {
                publishedServices.addAll(serviceGroupXml.getServices());
            }
        }

        return publishedServices;
    }

    /**
     * Unlike removeBranchPublish, a delete failure here is logged at debug level and swallowed.
     */
    protected void deleteBranchPublish(Integer branchId) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Deleting branch publish");
            }
            branchPublishedConfigDao.deleteById(branchId);
        } catch (QException e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to delete branch publish");
            }
        }
    }

    /**
     * Returns list of all BranchPublish configurations
     *
     * @return list of BranchPublishState objects
     */
    @Override
    public List<BranchPublishState> findBranchPublishConfigurations() throws QException {
        // Returns every publish state unfiltered, whereas getAllDeployedBranches keeps only the
        // DEPLOYED ones.
        return branchPublishedConfigDao.getBranchPublishedStates();
    }

    /**
     * Returns list of all BranchPublish states of all branches
     *
     * @return list of BranchPublishState objects
     */
    @Override
    public List<BranchPublishState> getBranchesPublishStates() {
        // Calls the paged overload with from 0, to 0, sort field "name", ascending and no search
        // criteria; how branchDao treats 0 and 0 decides how many rows come back.
        return getBranchesPublishStates(0, 0, "name", true, null);
    }

    @EJB
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @EJB
    public void setUnitPublishManagerBean(UnitPublishManager unitPublishManagerBean) {
        this.unitPublishManagerBean = unitPublishManagerBean;
    }

    @EJB
    public void setServiceGroupPublishManager(ServiceGroupPublishManager serviceGroupPublishManager) {
        this.serviceGroupPublishManager = serviceGroupPublishManager;
    }

    @EJB
    public void setWorkProfilePublishManager(WorkProfilePublishManager workProfilePublishManager) {
        this.workProfilePublishManager = workProfilePublishManager;
    }

    @EJB
    public void setMarkPublishManager(MarkPublishManager markPublishManager) {
        this.markPublishManager = markPublishManager;
    }

    @EJB
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }
    
    @EJB
    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }

}
