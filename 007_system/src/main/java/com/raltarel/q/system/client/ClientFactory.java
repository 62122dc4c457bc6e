/*
 * Interface that the activity mapper and the activities use to get shared client services instead
 * of creating them; ClientFactoryImpl supplies one instance of each.
 */
package com.raltarel.q.system.client;

import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.rpc.BranchProfileRpcAsync;
import com.raltarel.q.system.client.rpc.BranchPublishRpcAsync;
import com.raltarel.q.system.client.rpc.BranchRpcAsync;
import com.raltarel.q.system.client.rpc.EquipmentProfileRpcAsync;
import com.raltarel.q.system.client.rpc.MarkRpcAsync;
import com.raltarel.q.system.client.rpc.OutcomeRpcAsync;
import com.raltarel.q.system.client.rpc.QueuingProfileRpcAsync;
import com.raltarel.q.system.client.rpc.ServiceRpcAsync;

/**
 * Supplies the services shared by the branch configuration activities and views: event bus, place
 * controller, language and the async RPC proxies.
 */
public interface ClientFactory {
    /**
     * The bus on which places change and on which AppActivityMapper fires MenuSelectEvent.
     */
    EventBus getEventBus();

    PlaceController getPlaceController();

    QLanguage getLanguage();

    BranchRpcAsync getBranchRpc();

    BranchProfileRpcAsync getBranchProfileRpc();

    BranchPublishRpcAsync getBranchPublishRpc();

    EquipmentProfileRpcAsync getEquipmentProfileRpc();

    /**
     * Not used by AppActivityMapper directly; it hands the whole factory to MarkEditActivity,
     * BranchEditActivity and BranchPublishActivity.
     */
    MarkRpcAsync getMarkRpc();

    OutcomeRpcAsync getOutcomeRpc();

    ServiceRpcAsync getServiceRpc();

    QueuingProfileRpcAsync getQueuingProfileRpc();
}
