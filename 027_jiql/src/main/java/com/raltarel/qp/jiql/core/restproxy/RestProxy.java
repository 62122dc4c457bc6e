/*
 * Runs "PROXY" commands as REST calls dispatched in memory to the injected service resources
 * through a RESTEasy InMemoryClientExecutor, so no network hop is made. The setters store the six
 * services and init registers them as singleton resources on a new dispatcher, so the setters must
 * be called before init. handleCommand checks the command, builds a ClientRequest from PATH,
 * METHOD, ENCODING and PAYLOAD, and binds a Shiro thread state derived from the command. It then
 * executes the request and maps the HTTP status to a QPResult or a QException, and finally logs
 * out the subject and restores the earlier thread state.
 */
package com.raltarel.qp.jiql.core.restproxy;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.rest.DeviceManagementService;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.restproxy.BaseRestProxy;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.util.ThreadState;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.executors.InMemoryClientExecutor;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.UnhandledException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RestProxy extends BaseRestProxy implements CommandHandler {

    private Logger log = LoggerFactory.getLogger(RestProxy.class);
    ServicePointService servicePointService;
    DigitalSignageService digitalSignageService;
    EntryPointService entryPointService;
    ManagementInformationService managementInformationService;
    ManagementInformationServiceV2 managementInformationServiceV2;
    private DeviceManagementService deviceManagementService;

    /**
     * Every proxied request is created and executed through this executor; it is either built by
     * init or supplied to the public constructor.
     */
    private InMemoryClientExecutor executor;
    private ProxyOriginUtil proxyOriginUtil = new ProxyOriginUtil();

    /**
     * Installs a RESTEasy provider factory as the global JAX-RS RuntimeDelegate; init installs a
     * fresh one again.
     */
    private RestProxy() {
        RuntimeDelegate.setInstance(new ResteasyProviderFactory());
    }

    /**
     * Each service field is read here and added as a singleton resource, so a setter called after
     * init does not reach the dispatcher. The base URI "/" makes command paths resolve from the
     * root.
     */
    public void init() {
        RuntimeDelegate.setInstance(new ResteasyProviderFactory());

        try {
            Dispatcher dispatcher = new SynchronousDispatcher(new ResteasyProviderFactory());
            dispatcher.getProviderFactory().registerProviderInstance(new JacksonJsonProvider());
            dispatcher.getProviderFactory().registerProviderInstance(new com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider());
            executor = new InMemoryClientExecutor(dispatcher);
            executor.setBaseUri(new URI("/"));
            executor.getDispatcher().getRegistry().addSingletonResource(servicePointService);
            executor.getDispatcher().getRegistry().addSingletonResource(digitalSignageService);
            executor.getDispatcher().getRegistry().addSingletonResource(entryPointService);
            executor.getDispatcher().getRegistry().addSingletonResource(managementInformationService);
            executor.getDispatcher().getRegistry().addSingletonResource(managementInformationServiceV2);
            executor.getDispatcher().getRegistry().addSingletonResource(deviceManagementService);
        } catch (URISyntaxException e) {
        }
    }

    /**
     * Registers only the JSON providers and adds no service resources, so routing depends on what
     * the given executor's dispatcher already holds.
     */
    public RestProxy(InMemoryClientExecutor executor) {
        this.executor = executor;
        executor.getDispatcher().getProviderFactory().registerProviderInstance(new JacksonJsonProvider());
        executor.getDispatcher().getProviderFactory().registerProviderInstance(new com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider());
    }

    @Override
    public Result handleCommand(Command command, Object obj) throws QException {
        // Any command name other than "PROXY" is rejected with E1050, naming this handler and the
        // received command.
        if (!command.getCommand().equals("PROXY"))
            throw new QException(QExceptionCode.E1050, "RestProxy", command.getCommand());

        String path = (String) command.getParameter("PATH");
        String method = (String) command.getParameter("METHOD");
        validateRequiredParameters(path, method);
        validateHttpMethod(method);

        // ENCODING and PAYLOAD are read only after PATH and METHOD pass their checks, and both may
        // be absent.
        String contentType = (String) command.getParameter("ENCODING");
        String payload = (String) command.getParameter("PAYLOAD");

        // Created before the request is built; every exit after this point passes through the
        // finally block, which restores it.
        ThreadState threadState = proxyOriginUtil.createThreadStateFromProxiedCall(command);

        ClientRequest request = executor.createRequest(path);
        request.setHttpMethod(method);
        // A body is attached only when there is a payload. A missing or blank ENCODING such as "
        // " falls back to "application/json".
        if (payload != null) {
            if (contentType == null || contentType.trim().length() == 0)
                contentType = MediaType.APPLICATION_JSON;

            request.body(contentType, payload);
        }

        ClientResponse<String> response;
        try {

            response = executor.execute(request);

            int status = response.getStatus();
            // 200 returns the body as a String result and 204 returns an empty string. Any other
            // status, for example 404, becomes E3431 with "404" as its argument.
            if (status == Response.Status.OK.getStatusCode()) {
                Object entity = response.getEntity(String.class);
                if (entity instanceof String) {
                    return new QPResult((Serializable) entity);
                }
                throw new QException(QExceptionCode.E3402, entity.getClass().getSimpleName());
            } else if (status == Response.Status.NO_CONTENT.getStatusCode()) {
                return new QPResult("");
            }
            throw new QException(QExceptionCode.E3431, "" + status);
        } catch (UnhandledException e) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof QException) {
                throw (QException) cause;
            } else {
                throw new QException(QExceptionCode.E3430, e.getMessage());
            }
        } catch (Exception e) {
            if (e instanceof QException) {
                throw (QException) e;
            } else {
                throw new QException(QExceptionCode.E3430, e.getMessage());
            }
        } finally {
            // The proxied subject is logged out before the thread state is restored, because
            // restoring puts back the thread's previous subject.
            Subject subject = ThreadContext.getSubject();
            if (subject != null) {
                subject.logout();
            }
            threadState.restore();
        }
    }

    /**
     * Each setter only stores the reference, and it takes effect only when it runs before init.
     */
    public void setServicePointService(ServicePointService servicePointService) {
        this.servicePointService = servicePointService;
    }

    public void setEntryPointService(EntryPointService entryPointService) {
        this.entryPointService = entryPointService;
    }

    public void setDigitalSignageService(DigitalSignageService digitalSignageService) {
        this.digitalSignageService = digitalSignageService;
    }

    public void setManagementInformationService(ManagementInformationService managementInformationService) {
        this.managementInformationService = managementInformationService;
    }

    @Autowired
    public void setManagementInformationServiceV2(ManagementInformationServiceV2 managementInformationServiceV2) {
        this.managementInformationServiceV2 = managementInformationServiceV2;
    }

    @Autowired
    public void setDeviceManagementService(DeviceManagementService deviceManagementService) {
        this.deviceManagementService = deviceManagementService;
    }
}
