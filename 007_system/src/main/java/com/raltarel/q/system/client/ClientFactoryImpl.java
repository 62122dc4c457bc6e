/*
 * Holds one set of client services for the branch configuration application: a bundle-backed
 * language, a simple event bus, a place controller on that bus and one GWT RPC proxy per service
 * interface. All are built by field initializers when the object is constructed, and the getters
 * only return them. Application creates a single instance, so every activity reached through
 * AppActivityMapper sees the same objects.
 */
package com.raltarel.q.system.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.rpc.BranchProfileRpc;
import com.raltarel.q.system.client.rpc.BranchProfileRpcAsync;
import com.raltarel.q.system.client.rpc.BranchPublishRpc;
import com.raltarel.q.system.client.rpc.BranchPublishRpcAsync;
import com.raltarel.q.system.client.rpc.BranchRpc;
import com.raltarel.q.system.client.rpc.BranchRpcAsync;
import com.raltarel.q.system.client.rpc.EquipmentProfileRpc;
import com.raltarel.q.system.client.rpc.EquipmentProfileRpcAsync;
import com.raltarel.q.system.client.rpc.MarkRpc;
import com.raltarel.q.system.client.rpc.MarkRpcAsync;
import com.raltarel.q.system.client.rpc.OutcomeRpc;
import com.raltarel.q.system.client.rpc.OutcomeRpcAsync;
import com.raltarel.q.system.client.rpc.QueuingProfileRpc;
import com.raltarel.q.system.client.rpc.QueuingProfileRpcAsync;
import com.raltarel.q.system.client.rpc.ServiceRpc;
import com.raltarel.q.system.client.rpc.ServiceRpcAsync;

/**
 * Every service is created once, when the factory is constructed, and each getter returns that
 * same instance.
 */
public class ClientFactoryImpl implements ClientFactory {
    private QLanguage language = new QBundleLanguage();
    /**
     * Field initializers run in textual order, so eventBus must stay above placeController;
     * declared below it, the controller would receive null.
     */
    private EventBus eventBus = new SimpleEventBus();
    /**
     * Built on the same bus the getter returns, so place changes are announced where the mapper
     * and the header listen.
     */
    private PlaceController placeController = new PlaceController(eventBus);
    /**
     * GWT.create returns the generated async proxy for each RPC interface, and each cast gives it
     * the matching Async type.
     */
    private BranchRpcAsync branchRpc = (BranchRpcAsync) GWT.create(BranchRpc.class);
    private BranchProfileRpcAsync branchProfileRpc = (BranchProfileRpcAsync) GWT.create(BranchProfileRpc.class);
    private BranchPublishRpcAsync branchPublishRpc = (BranchPublishRpcAsync) GWT.create(BranchPublishRpc.class);
    private EquipmentProfileRpcAsync equipmentProfileRpc = (EquipmentProfileRpcAsync) GWT.create(EquipmentProfileRpc.class);
    private MarkRpcAsync markRpc = (MarkRpcAsync) GWT.create(MarkRpc.class);
    private OutcomeRpcAsync outcomeRpc = (OutcomeRpcAsync) GWT.create(OutcomeRpc.class);
    private ServiceRpcAsync serviceRpc = (ServiceRpcAsync) GWT.create(ServiceRpc.class);
    private QueuingProfileRpcAsync queuingProfileRpc = (QueuingProfileRpcAsync) GWT.create(QueuingProfileRpc.class);

    @Override
    public EventBus getEventBus() {
        // Every caller gets this same bus, so an event fired by one holder reaches handlers that
        // any other holder registered on it.
        return eventBus;
    }

    @Override
    public PlaceController getPlaceController() {
        return placeController;
    }

    @Override
    public QLanguage getLanguage() {
        return language;
    }

    @Override
    public BranchRpcAsync getBranchRpc() {
        return branchRpc;
    }

    @Override
    public BranchProfileRpcAsync getBranchProfileRpc() {
        return branchProfileRpc;
    }

    @Override
    public BranchPublishRpcAsync getBranchPublishRpc() {
        return branchPublishRpc;
    }

    @Override
    public EquipmentProfileRpcAsync getEquipmentProfileRpc() {
        return equipmentProfileRpc;
    }

    @Override
    public MarkRpcAsync getMarkRpc() {
        return markRpc;
    }

    @Override
    public OutcomeRpcAsync getOutcomeRpc() {
        return outcomeRpc;
    }

    @Override
    public ServiceRpcAsync getServiceRpc() {
        return serviceRpc;
    }

    @Override
    public QueuingProfileRpcAsync getQueuingProfileRpc() {
        return queuingProfileRpc;
    }
}
