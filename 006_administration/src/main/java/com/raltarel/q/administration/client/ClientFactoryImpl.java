/*
 * Creates every shared client service eagerly in its field initializers, so each one exists as
 * soon as the factory is constructed and each getter hands back that same instance on every call.
 * The event bus is built before the place controller, which is tied to it, and each RPC field
 * holds the async proxy that GWT.create generates from the synchronous service interface. Keeping
 * one instance per service means that events and place changes fired by one activity reach
 * handlers registered by another.
 */
package com.raltarel.q.administration.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.administration.client.license.LicenseRpc;
import com.raltarel.q.administration.client.license.LicenseRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentRpc;
import com.raltarel.q.administration.client.rpc.AgentRpcAsync;
import com.raltarel.q.administration.client.rpc.ImportExportRpc;
import com.raltarel.q.administration.client.rpc.ImportExportRpcAsync;
import com.raltarel.q.administration.client.rpc.MarkTypeRpc;
import com.raltarel.q.administration.client.rpc.MarkTypeRpcAsync;
import com.raltarel.q.administration.client.rpc.ParameterRpc;
import com.raltarel.q.administration.client.rpc.ParameterRpcAsync;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpc;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpcAsync;
import com.raltarel.q.administration.client.rpc.UnitTypeRpc;
import com.raltarel.q.administration.client.rpc.UnitTypeRpcAsync;
import com.raltarel.q.administration.client.rpc.WidgetAdministrationRpc;
import com.raltarel.q.administration.client.rpc.WidgetAdministrationRpcAsync;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

public class ClientFactoryImpl implements ClientFactory {
    private QLanguage language = new QBundleLanguage();
    /**
     * Must stay declared before placeController: field initializers run in declaration order, so
     * moving this line down would hand the PlaceController a null bus.
     */
    private EventBus eventBus = new SimpleEventBus();
    private PlaceController placeController = new PlaceController(eventBus);
    /**
     * Bootstraps the default Bean Validation provider once at construction; every caller of
     * getValidatorFactory then shares this one factory.
     */
    private ValidatorFactory validatorFactory = Validation.byDefaultProvider().configure().buildValidatorFactory();
    /**
     * GWT.create on the synchronous service interface returns the generated asynchronous proxy,
     * which is why each result is cast to the matching Async type; the remaining RPC fields follow
     * the same pattern.
     */
    private UnitTypeRpcAsync unitRpc = (UnitTypeRpcAsync) GWT.create(UnitTypeRpc.class);
    private LicenseRpcAsync licenseRpc = (LicenseRpcAsync) GWT.create(LicenseRpc.class);

    private UnitTemplateRpcAsync unitTemplateRpc = (UnitTemplateRpcAsync) GWT
    .create(UnitTemplateRpc.class);

    private WidgetAdministrationRpcAsync widgetAdministrationRpc = (WidgetAdministrationRpcAsync) GWT.create(WidgetAdministrationRpc.class);
    
    private AgentRpcAsync qagentAdministrationRpc = (AgentRpcAsync) GWT.create(AgentRpc.class);

    private ParameterRpcAsync parameterRpc = (ParameterRpcAsync) GWT.create(ParameterRpc.class);

    private ImportExportRpcAsync importExportRpc = (ImportExportRpcAsync) GWT.create(ImportExportRpc.class);
    
    private MarkTypeRpcAsync markTypeRpc = (MarkTypeRpcAsync) GWT.create(MarkTypeRpc.class);

    /*
     * (non-Javadoc)
     * @see com.raltarel.q.administration.client.ClientFactory#getLanguage()
     */
    @Override
    public QLanguage getLanguage() {
        return language;
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.q.administration.client.ClientFactory#getEventBus()
     */
    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.q.administration.client.ClientFactory#getPlaceController()
     */
    @Override
    public PlaceController getPlaceController() {
        return placeController;
    }

    /**
     * Get the RPC service for units
     * 
     * @return The RPC service
     */
    @Override
    public UnitTypeRpcAsync getUnitRpc() {
        // Returns the unit type proxy; the getter name says unit but the field holds a
        // UnitTypeRpcAsync.
        return unitRpc;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.raltarel.q.administration.client.ClientFactory#getUnitTemplateRpc()
     */
    @Override
    public UnitTemplateRpcAsync getUnitTemplateRpc() {
        return unitTemplateRpc;
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.q.administration.client.ClientFactory#getLicenseRpc()
     */
    @Override
    public LicenseRpcAsync getLicenseRpc() {
        return licenseRpc;
    }
    
    @Override
    public WidgetAdministrationRpcAsync getWidgetAdministrationRpc() {
        return widgetAdministrationRpc;
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.q.administration.client.ClientFactory#getValidatorFactory()
     */
    @Override
    public ValidatorFactory getValidatorFactory() {
        return validatorFactory;
    }

    @Override
    public AgentRpcAsync getQAgentAdministrationRpc() {
        // The getter name differs from the field's type name, but it returns the AgentRpcAsync
        // proxy created above.
        return qagentAdministrationRpc;
    }

    @Override
    public ParameterRpcAsync getParameterRpc() {
        return parameterRpc;
    }

    @Override
    public ImportExportRpcAsync getImportExportRpc() {
        return importExportRpc;
    }
    
    @Override
    public MarkTypeRpcAsync getMarkTypeRpc() {
        return markTypeRpc;
    }
}
