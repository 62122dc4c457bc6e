/*
 * Starts the branch configuration GWT application. It builds one ClientFactory, hands it to
 * AppActivityMapper, sets up place history with a starting place, then builds the header with a
 * four-item menu and the footer. Only after that does it process the current URL token. Every part
 * shares the factory's event bus and place controller.
 */
package com.raltarel.q.system.client;

import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.place.AppPlaceHistoryMapper;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.place.BranchProfilePlace;
import com.raltarel.q.system.client.place.BranchPublishPlace;
import com.raltarel.q.system.client.place.ServicePlace;
import com.raltarel.qp.common.client.CommonEntryPoint;

/**
 * Entry point for the branch configuration application. It wires places, the header with its menu
 * and the footer, and parses the URL history last.
 */
public class Application extends CommonEntryPoint {

    @Override
    protected void onLoad() {
        // One factory serves the whole page, so the mapper, the header and the footer share the
        // same event bus and place controller.
        ClientFactory clientFactory = new ClientFactoryImpl();

        ActivityMapper activityMapper = new AppActivityMapper(clientFactory);

        // GWT.create produces the history mapper at compile time from the AppPlaceHistoryMapper
        // interface.
        PlaceHistoryMapper historyMapper = GWT.create(AppPlaceHistoryMapper.class);
        // Shown when the URL carries no history token. It is also the first menu entry.
        Place startingPlace = new BranchProfilePlace();
        PlaceHistoryHandler historyHandler = initPlaceHandling(activityMapper,
            clientFactory.getEventBus(), historyMapper,
            clientFactory.getPlaceController(), startingPlace);

        QMenuItem[] menu = createMenu(clientFactory.getLanguage());
        String applicationName = clientFactory.getLanguage().get("application.system");
        initHeader(clientFactory.getPlaceController(),
            clientFactory.getEventBus(), applicationName, menu,
            clientFactory.getLanguage());
        initFooter(clientFactory.getLanguage(), clientFactory.getEventBus());

        // Called after the header and footer get the event bus, so they are in place before the
        // first place from the URL is handled.
        historyHandler.handleCurrentHistory();
    }

    /**
     * The array index fixes the menu order. Each item carries a new place; for example, item 1
     * holds BranchPlace with HIERARCHY, which AppActivityMapper turns into the hierarchy activity.
     */
    protected QMenuItem[] createMenu(QLanguage language) {
        QMenuItem[] items = new QMenuItem[4];
        items[0] = new QMenuItem(language.get("label.operationProfiles"), new BranchProfilePlace());
        items[1] = new QMenuItem(language.get("label.branches"), new BranchPlace(BranchPlace.Action.HIERARCHY));
        items[2] = new QMenuItem(language.get("module.service"), new ServicePlace(ServicePlace.Action.EDIT));
        items[3] = new QMenuItem(language.get("label.publishing"), new BranchPublishPlace());
        return items;
    }
}
