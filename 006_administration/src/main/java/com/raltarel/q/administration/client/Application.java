/*
 * Entry point for the system administration client. onLoad creates one ClientFactory whose event
 * bus, place controller and language are shared by everything built afterwards, injects the
 * stylesheet, and wires the activity mapper and generated history mapper into place handling with
 * the global unit list as the starting place. It then builds the header, with the menu from
 * createMenu, and the footer, and only at the end parses the current history token. Subclasses
 * such as CloudApplication change the menu by overriding createMenu and keep the rest of this
 * start-up sequence.
 */
package com.raltarel.q.administration.client;

import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.raltarel.q.administration.client.mvp.AgentPlace;
import com.raltarel.q.administration.client.mvp.AgentProfilePlace;
import com.raltarel.q.administration.client.mvp.AppActivityMapper;
import com.raltarel.q.administration.client.mvp.AppPlaceHistoryMapper;
import com.raltarel.q.administration.client.mvp.GlobalUnitListPlace;
import com.raltarel.q.administration.client.mvp.ImportExportPlace;
import com.raltarel.q.administration.client.mvp.LicensePlace;
import com.raltarel.q.administration.client.mvp.MarkTypePlace;
import com.raltarel.q.administration.client.mvp.ParameterPlace;
import com.raltarel.q.administration.client.mvp.WidgetAdministrationPlace;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonEntryPoint;
import com.raltarel.qp.common.client.place.NoPlace;

public class Application extends CommonEntryPoint {

    /**
     * Entry point for the system administration application
     */
    public void onLoad() {

        // Create the ClientFactory
        final ClientFactory clientFactory = new ClientFactoryImpl();

        // Inject css resources
        ResourceClientBundle.INSTANCE.css().ensureInjected();

        // Create the ActivityMapper for the main widget
        ActivityMapper activityMapper = new AppActivityMapper(clientFactory);

        // Start PlaceHistoryHandler with our PlaceHistoryMapper
        PlaceHistoryMapper historyMapper = GWT.create(
            AppPlaceHistoryMapper.class);
        // Passed to the place handling set up below as the place to use when the URL carries no
        // history token.
        Place startingPlace = new GlobalUnitListPlace();
        PlaceHistoryHandler historyHandler = initPlaceHandling(activityMapper,
            clientFactory.getEventBus(), historyMapper,
            clientFactory.getPlaceController(), startingPlace);

        // createMenu is called through the instance, so an overriding subclass supplies its own
        // menu here without changing onLoad.
        QMenuItem[] menu = createMenu(clientFactory.getLanguage());
        String applicationName = clientFactory.getLanguage().get(
            "application.sysAdm");
        initHeader(clientFactory.getPlaceController(),
            clientFactory.getEventBus(), applicationName, menu,
            clientFactory.getLanguage());
        initFooter(clientFactory.getLanguage(), clientFactory.getEventBus());

        // Parse the history
        historyHandler.handleCurrentHistory();
    }

    /**
     * Create the menu for this application
     * 
     * @param language Language
     * @return a menu
     */
    protected QMenuItem[] createMenu(QLanguage language) {
        // The array has a fixed size of seven, filled by index 0 to 6; adding a menu entry means
        // raising this size and giving it the next free index.
        QMenuItem[] items = new QMenuItem[7];

        items[0] = new QMenuItem(
            language.get("module.unitType"), 
            new GlobalUnitListPlace());
        items[1] = new QMenuItem(
            language.get("module.license"),
            new LicensePlace());
        items[2] = new QMenuItem(
            language.get("module.backup"),
            new ImportExportPlace());
        items[3] = new QMenuItem(
            language.get("module.widget"),
            new WidgetAdministrationPlace());
        // This entry uses NoPlace and acts only as a parent for the two sub items added below.
        items[4] = new QMenuItem(
            language.get("module.qagents"),
            new NoPlace());
        // Both sub items open their place with the LIST action and null as the second argument.
        items[4].getSubItems().add(new QMenuItem(
            language.get("label.agents"),
            new AgentPlace(AgentPlace.Action.LIST, null)));
        items[4].getSubItems().add(new QMenuItem(
            language.get("label.agentProfiles"),
            new AgentProfilePlace(AgentProfilePlace.Action.LIST, null)));
        items[5] = new QMenuItem(language.get("module.parameters"), new ParameterPlace());
        items[6] = new QMenuItem(language.get("module.markTypes"), new MarkTypePlace());

        return items;
    }
}
