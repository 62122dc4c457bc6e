/*
 * Variant entry point that inherits the whole onLoad start-up from Application and replaces only
 * the menu. Its menu has five entries and leaves out the license and agent modules, so the start
 * place, header, footer and history handling are the same as in the full application.
 */
package com.raltarel.q.administration.client;

import com.raltarel.q.administration.client.mvp.GlobalUnitListPlace;
import com.raltarel.q.administration.client.mvp.ImportExportPlace;
import com.raltarel.q.administration.client.mvp.MarkTypePlace;
import com.raltarel.q.administration.client.mvp.ParameterPlace;
import com.raltarel.q.administration.client.mvp.WidgetAdministrationPlace;
import com.raltarel.q.common.client.ui.QMenuItem;
import com.raltarel.q.common.gwt.language.QLanguage;

public class CloudApplication extends Application {

    /**
     * Create the menu for this application
     * 
     * @param language Language
     * @return a menu
     */
    @Override
    protected QMenuItem[] createMenu(QLanguage language) {
        // Five fixed slots; compared with Application, backup moves to index 1, widgets to 2,
        // parameters to 3 and mark types to 4.
        QMenuItem[] items = new QMenuItem[5];

        items[0] = new QMenuItem(
            language.get("module.unitType"),
            new GlobalUnitListPlace());
        items[1] = new QMenuItem(
            language.get("module.backup"),
            new ImportExportPlace());
        items[2] = new QMenuItem(
            language.get("module.widget"),
            new WidgetAdministrationPlace());
        items[3] = new QMenuItem(language.get("module.parameters"), new ParameterPlace());
        items[4] = new QMenuItem(language.get("module.markTypes"), new MarkTypePlace());

        return items;
    }
}
