/*
 * Serves the service screens over GWT RPC. It fetches one service, or all of them as list rows or
 * select items, and it saves and deletes a service. It also supplies the ticket layouts and system
 * languages the edit form offers. Every method delegates to a container-injected manager, then
 * either maps the DTOs with a ServiceMapper or builds simple UI items directly. A manager
 * QException becomes a QGwtException with a message key and error code, plus the manager's
 * parameters on save and delete; any other exception is logged by message and replaced by
 * UnknownUiException.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.client.rpc.ServiceRpc;
import com.raltarel.q.system.server.mapper.ServiceMapper;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.SurfaceDto;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.core.domain.lang.LanguageManager;
import com.raltarel.qp.core.domain.se.SurfaceApplicationManager;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "serviceService", urlPatterns = { "/System/services" })
public class ServiceRpcServlet extends RemoteServiceServlet implements ServiceRpc {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(ServiceRpcServlet.class);

    private ServiceManager serviceManager;
    private SurfaceApplicationManager surfaceApplicationManager;
    private LanguageManager languageManager;
    // One mapper per servlet instance, shared by every request to it.
    private ServiceMapper serviceMapper = new ServiceMapper();

    @Override
    public ServiceUI getService(Integer serviceId) throws QGwtException {
        try {
            return serviceMapper.dtoToUi(serviceManager.getService(serviceId));
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.fetch", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<ServiceListRowUI> getServices() throws QGwtException {
        try {
            List<ServiceListRowUI> rows = new ArrayList<>();
            for (ServiceDTO dto : serviceManager.getServices()) {
                // Rows are mapped one by one in the order the manager returns them; an empty
                // result gives an empty list.
                rows.add(serviceMapper.dtoToRowUi(dto));
            }
            return rows;
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.fetch", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public ServiceUI saveService(ServiceUI service) throws QGwtException {
        try {
            // The client gets back the service as the manager returned it after saving, not the
            // object it sent, so values set during the save reach the edit form.
            ServiceDTO saved = serviceManager.saveService(serviceMapper.uiToDto(service));
            return serviceMapper.dtoToUi(saved);
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.save", error.getErrorCode(), error.getParameters());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public void deleteService(Integer serviceId) throws QGwtException {
        try {
            serviceManager.deleteService(serviceId);
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.delete", error.getErrorCode(), error.getParameters());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<SelectItemUI> getServicesAsSelectItems() throws QGwtException {
        try {
            List<SelectItemUI> items = new ArrayList<>();
            for (ServiceDTO dto : serviceManager.getServices()) {
                // The label is the internal name and the value is the id as text, so id 12 named
                // "Loans" gives label "Loans" and value "12".
                items.add(new SelectItemUI(dto.getInternalName(), String.valueOf(dto.getId())));
            }
            return items;
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.fetch", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<IdAndNameUI> getTicketTemplates() throws QGwtException {
        try {
            List<IdAndNameUI> templates = new ArrayList<>();
            for (SurfaceDto dto : surfaceApplicationManager.getTicketTemplates()) {
                // The id stays a number here; the edit view stores it as the item value with
                // String.valueOf and parses it back with Integer.valueOf on save.
                templates.add(new IdAndNameUI(dto.getId(), dto.getName()));
            }
            return templates;
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.retrieve.ticket.layouts", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public List<SystemLanguageUI> getSystemLanguages() throws QGwtException {
        try {
            // Uses the ServiceMapper overload that takes the whole language list.
            return serviceMapper.dtoToUi(languageManager.getSystemLanguages());
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.retrieve.languages", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    // Managers are injected by the container through these setters and used without a null check.
    @EJB
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @EJB
    public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }

    @EJB
    public void setLanguageManager(LanguageManager languageManager) {
        this.languageManager = languageManager;
    }
}
