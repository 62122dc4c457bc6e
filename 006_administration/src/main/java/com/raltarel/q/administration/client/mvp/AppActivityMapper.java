/*
 * Turns each place into a newly built activity on every call, with no caching. In most branches it
 * also builds the view with the activity and the language, then attaches it with setView. After
 * choosing, it fires a MenuSelectEvent for the place and returns the activity, which is null for a
 * place type that none of the branches matches. All services, the language, the event bus and the
 * place controller come from the ClientFactory given at construction.
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.place.shared.Place;
import com.raltarel.q.administration.client.ClientFactory;
import com.raltarel.q.administration.client.importexport.ImportExportActivity;
import com.raltarel.q.administration.client.importexport.ImportExportPresenter;
import com.raltarel.q.administration.client.importexport.ImportExportView;
import com.raltarel.q.administration.client.license.LicenseActivity;
import com.raltarel.q.administration.client.license.LicensePresenter;
import com.raltarel.q.administration.client.license.LicenseView;
import com.raltarel.q.administration.client.marktypes.MarkTypeActivity;
import com.raltarel.q.administration.client.parameter.ParameterActivity;
import com.raltarel.q.administration.client.parameter.ParameterPresenter;
import com.raltarel.q.administration.client.parameter.ParameterView;
import com.raltarel.q.administration.client.qagent.AgentEditActivity;
import com.raltarel.q.administration.client.qagent.AgentListActivity;
import com.raltarel.q.administration.client.qagent.AgentListPresenter;
import com.raltarel.q.administration.client.qagent.AgentListView;
import com.raltarel.q.administration.client.qagent.AgentProfileEditActivity;
import com.raltarel.q.administration.client.qagent.AgentProfileListActivity;
import com.raltarel.q.administration.client.unittypes.UnitTypeListActivity;
import com.raltarel.q.administration.client.unittypes.UnitTypeListPresenter;
import com.raltarel.q.administration.client.unittypes.UnitTypeListView;
import com.raltarel.q.administration.client.widgetadmin.WidgetAdministrationActivity;
import com.raltarel.q.administration.client.widgetadmin.WidgetAdministrationPresenter;
import com.raltarel.q.administration.client.widgetadmin.WidgetAdministrationView;
import com.raltarel.q.administration.client.widgetadmin.WidgetDeviceMappingActivity;
import com.raltarel.q.administration.client.widgetadmin.WidgetDeviceMappingPresenter;
import com.raltarel.q.administration.client.widgetadmin.WidgetDeviceMappingView;
import com.raltarel.q.administration.client.widgetadmin.WidgetWhitelistActivity;
import com.raltarel.q.administration.client.widgetadmin.WidgetWhitelistPresenter;
import com.raltarel.q.administration.client.widgetadmin.WidgetWhitelistView;
import com.raltarel.qp.common.client.CommonActivityMapper;
import com.raltarel.qp.common.client.events.MenuSelectEvent;

public class AppActivityMapper extends CommonActivityMapper {

   private ClientFactory clientFactory;

   public AppActivityMapper(ClientFactory clientFactory) {
      this.clientFactory = clientFactory;
   }

   /**
    * The order of the instanceof checks only matters if one place class extends another; for the
    * classes listed here, each check selects a distinct branch.
    */
   public Activity findActivityByPlace(Place place) {
      Activity result = null;

      if (place instanceof GlobalUnitListPlace) {
         result = createUnitListActivity();
      } else if (place instanceof LicensePlace) {
         LicenseActivity activity = new LicenseActivity(clientFactory.getLicenseRpc());
         LicensePresenter.View view = new LicenseView(activity, clientFactory.getLanguage());
         activity.setView(view);
         result = activity;
      } else if (place instanceof ImportExportPlace) {
         ImportExportActivity activity = new ImportExportActivity(clientFactory.getImportExportRpc());
         ImportExportPresenter.View view = new ImportExportView(activity, clientFactory.getLanguage());
         activity.setView(view);
         result = activity;
      } else if (place instanceof AgentPlace) {
        AgentPlace agentPlace = (AgentPlace) place;
        // Any action other than LIST, so EDIT, returns here at once. That means this path skips
        // the MenuSelectEvent fired at the end of the method.
        if(!agentPlace.getAction().equals(AgentPlace.Action.LIST)){
          return new AgentEditActivity(agentPlace.getSelectedId(), clientFactory.getQAgentAdministrationRpc(), clientFactory.getLanguage());
        } else {
          // Two-step wiring: the view needs the activity at construction, so the activity exists
          // first and only then receives its view.
          AgentListActivity activity = new AgentListActivity(clientFactory);
          AgentListPresenter.View view = new AgentListView(activity, clientFactory.getLanguage());
          activity.setView(view);
          result = activity;
        }
      } else if (place instanceof WidgetAdministrationPlace) {
         WidgetAdministrationPlace myPlace = (WidgetAdministrationPlace) place;
         // The action is compared as a string with "edit". That branch opens the device-mapping
         // activity for the place's identifier, and no view is attached to it here.
         if (myPlace.getAction() != null && myPlace.getAction().equals("edit")) {
            WidgetDeviceMappingActivity activity = new WidgetDeviceMappingActivity(clientFactory, myPlace.getIdentifier());
            result = activity;
         } else {
            WidgetAdministrationActivity activity = new WidgetAdministrationActivity(clientFactory);
            WidgetAdministrationPresenter.View view = new WidgetAdministrationView(activity, clientFactory.getLanguage());
            activity.setView(view);
            result = activity;
         }   
         } else if (place instanceof WidgetDeviceMappingPlace) {
         // WidgetDeviceMappingPlace has no tokenizer in AppPlaceHistoryMapper, so this branch is
         // only reached through a place built in code, not from a history token.
         WidgetDeviceMappingActivity activity = new WidgetDeviceMappingActivity(clientFactory,
                 ((WidgetDeviceMappingPlace) place).getWidgetIdentifier());
         WidgetDeviceMappingPresenter.View view = new WidgetDeviceMappingView(activity, clientFactory.getLanguage());
         activity.setView(view);
         result = activity;
      } else if (place instanceof WidgetWhitelistPlace) {
         WidgetWhitelistActivity activity = new WidgetWhitelistActivity(clientFactory);
         WidgetWhitelistPresenter.View view = new WidgetWhitelistView(activity, clientFactory.getLanguage());
         activity.setView(view);
         result = activity;
      } else if (place instanceof ParameterPlace) {
         ParameterActivity activity = new ParameterActivity(clientFactory);
          ParameterPresenter.View view = new ParameterView(activity, clientFactory.getLanguage());
          
          activity.setView(view);
          
          result = activity;
      } else if (place instanceof MarkTypePlace) {
         // Unlike most other branches, no view is attached here; the activity receives only the
         // language and the mark-type service.
         MarkTypeActivity activity = new MarkTypeActivity(clientFactory.getLanguage(), clientFactory.getMarkTypeRpc());
         
         result = activity;
      } else if(place instanceof AgentProfilePlace){
         AgentProfilePlace profilePlace = (AgentProfilePlace) place;
         // Any action other than LIST opens the edit activity with the selected id, which is null
         // when the token carried no profile parameter.
         if(profilePlace.getAction().equals(AgentProfilePlace.Action.LIST)){
            result = new AgentProfileListActivity(clientFactory.getPlaceController(), clientFactory.getLanguage());
         } else {
            result = new AgentProfileEditActivity(clientFactory, profilePlace.getSelectedId());
         }
      }
      
      // Fired for every place that reaches this line, including unmatched ones whose result is
      // null.
      clientFactory.getEventBus().fireEvent(new MenuSelectEvent(place));
      return result;
   }

   /**
    * Builds the unit-type list activity with both unit services and attaches its view, following
    * the same two-step wiring as the inline branches.
    */
   private UnitTypeListActivity createUnitListActivity() {
      UnitTypeListActivity activity = new UnitTypeListActivity(clientFactory.getUnitRpc(), clientFactory.getUnitTemplateRpc(), clientFactory.getLanguage());
      UnitTypeListPresenter.View view = new UnitTypeListView(activity, clientFactory.getLanguage());
      activity.setView(view);

      return activity;
   }
}
