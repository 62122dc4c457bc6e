/*
 * Contract for the object from which activities get their shared services: the event bus and place
 * controller, the language used for every text lookup, a validator factory, and one asynchronous
 * RPC proxy per server area. Application creates a single implementation in onLoad and passes it
 * to the activity mapper, the place handling and the header, so each of them works with the same
 * instances.
 */
package com.raltarel.q.administration.client;

import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.administration.client.license.LicenseRpcAsync;
import com.raltarel.q.administration.client.rpc.AgentRpcAsync;
import com.raltarel.q.administration.client.rpc.ImportExportRpcAsync;
import com.raltarel.q.administration.client.rpc.MarkTypeRpcAsync;
import com.raltarel.q.administration.client.rpc.ParameterRpcAsync;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpcAsync;
import com.raltarel.q.administration.client.rpc.UnitTypeRpcAsync;
import com.raltarel.q.administration.client.rpc.WidgetAdministrationRpcAsync;
import com.raltarel.q.common.gwt.language.QLanguage;

import javax.validation.ValidatorFactory;

public interface ClientFactory {
    EventBus getEventBus();

    PlaceController getPlaceController();

    QLanguage getLanguage();

    ValidatorFactory getValidatorFactory();

    UnitTypeRpcAsync getUnitRpc();

    UnitTemplateRpcAsync getUnitTemplateRpc();

    LicenseRpcAsync getLicenseRpc();

    WidgetAdministrationRpcAsync getWidgetAdministrationRpc();
    
    AgentRpcAsync getQAgentAdministrationRpc();

    ParameterRpcAsync getParameterRpc();

    ImportExportRpcAsync getImportExportRpc();

    MarkTypeRpcAsync getMarkTypeRpc();
}
