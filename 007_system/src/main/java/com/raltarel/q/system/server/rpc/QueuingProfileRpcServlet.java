/*
 * Serves the queuing profile screen over GWT RPC. It reads a profile with its selectable options,
 * saves edits together with the deletions they imply, and reports where work profiles, services
 * and queues are referenced. Each method delegates to a container-injected manager and converts
 * results with mappers held per servlet instance. Manager failures become QGwtException with a
 * message key and the manager's error code. The fetch and save calls also log any other exception
 * and replace it with UnknownUiException, while the reference checks let other exceptions
 * propagate.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.client.rpc.QueuingProfileRpc;
import com.raltarel.q.system.server.mapper.QueuingProfileMapper;
import com.raltarel.q.system.server.rpc.util.DtoToUiUtil;
import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;
import com.raltarel.qp.cfm.manager.QueuingProfileDto;
import com.raltarel.qp.cfm.manager.QueuingProfileManager;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.cfm.manager.queuing.QueuingProfileDataToDeleteDto;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queuing profile of a branch profile (its id is the branch profile's id): service groups,
 * segmentation rules and work profiles, and where its entities are referenced.
 */
@WebServlet(name = "queuingProfileService", urlPatterns = { "/System/queuingProfile" })
public class QueuingProfileRpcServlet extends RemoteServiceServlet implements QueuingProfileRpc {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(QueuingProfileRpcServlet.class);

    private QueuingProfileManager queuingProfileManager;
    private WorkProfileManager workProfileManager;
    private ServiceManager serviceManager;
    // Created once per servlet instance and shared by every request the container sends to it.
    private QueuingProfileMapper queuingProfileMapper = new QueuingProfileMapper();
    private DtoToUiUtil dtoToUiUtil = new DtoToUiUtil();

    @Override
    public QueuingProfileUI getQueuingProfile(Integer queuingProfileId) throws QGwtException {
        try {
            // The profile and its option lists come from two separate manager calls; the options
            // are merged into the already mapped UI object.
            QueuingProfileUI queuingProfile = queuingProfileMapper.dtoToUi(queuingProfileManager.getQueuingProfile(queuingProfileId));
            queuingProfileMapper.populateOptions(queuingProfile, queuingProfileManager.getQueuingProfileOptions());
            return queuingProfile;
        } catch (QException error) {
            throw new QGwtException("error.gui.queuingprofile.failed.to.fetch", error.getErrorCode());
        } catch (Exception error) {
            // Only the message is logged, and the client gets a generic exception, so other
            // exception details do not reach it.
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    /**
     * Deleted service groups, segmentation rules and work profiles are collected while mapping and
     * removed in the same call as the save.
     */
    @Override
    public void saveQueuingProfile(QueuingProfileUI queuingProfile) throws QGwtException {
        try {
            // Must exist before mapping: uiToDto fills it with the entities removed on the client,
            // and this same instance goes to the manager together with the profile to save.
            QueuingProfileDataToDeleteDto dataToDelete = new QueuingProfileDataToDeleteDto();
            QueuingProfileDto toSave = queuingProfileMapper.uiToDto(queuingProfile, dataToDelete);
            queuingProfileManager.saveQueuingProfile(toSave, dataToDelete);
        } catch (QException error) {
            // Unlike fetch errors, save errors carry the manager's parameters, so the client
            // message can include them.
            throw new QGwtException("error.gui.queuingprofile.failed.to.save", error.getErrorCode(), error.getParameters());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public CFMEntityReferencesUI checkWhereWorkProfileIsUsed(Integer workProfileId) throws QGwtException {
        try {
            return dtoToUiUtil.transformReferences(workProfileManager.getParameterReferences(workProfileId));
        } catch (QException error) {
            throw new QGwtException("error.gui.queuingprofile.failed.to.check.references", error.getErrorCode());
        }
    }

    @Override
    public CFMEntityReferencesUI checkWhereServicesIsUsed(List<Integer> serviceIds, Integer queuingProfileId) throws QGwtException {
        try {
            // transformReferences turns empty reference lists into null, so a result with every
            // field null means nothing refers to these services.
            return dtoToUiUtil.transformReferences(serviceManager.getServiceReferences(serviceIds, queuingProfileId));
        } catch (QException error) {
            throw new QGwtException("error.gui.queuingprofile.failed.to.check.references", error.getErrorCode());
        }
    }

    @Override
    public CFMEntityReferencesUI checkWhereQueuesAreUsed(List<Integer> queueIds) throws QGwtException {
        try {
            return dtoToUiUtil.transformReferences(queuingProfileManager.getQueueParameterReferences(queueIds));
        } catch (QException error) {
            throw new QGwtException("error.gui.queuingprofile.failed.to.check.references", error.getErrorCode());
        }
    }

    // The container injects the managers through these setters; the RPC methods use the fields
    // without a null check.
    @EJB
    public void setQueuingProfileManager(QueuingProfileManager queuingProfileManager) {
        this.queuingProfileManager = queuingProfileManager;
    }

    @EJB
    public void setWorkProfileManager(WorkProfileManager workProfileManager) {
        this.workProfileManager = workProfileManager;
    }

    @EJB
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }
}
