/*
 * Maps each branch configuration place to a new activity, gives it its view and returns it to
 * GWT's activity handling. Every activity is built fresh per call from the shared ClientFactory.
 * The queue profile place wires a model shared by one activity and two sub-presenters. Before
 * returning, the mapper fires MenuSelectEvent for the place on the factory's event bus, whether or
 * not an activity was made.
 */
package com.raltarel.q.system.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.place.shared.Place;
import com.raltarel.q.system.client.branch.BranchEditActivity;
import com.raltarel.q.system.client.branch.BranchEditView;
import com.raltarel.q.system.client.branch.BranchHierarchyActivity;
import com.raltarel.q.system.client.branch.BranchHierarchyView;
import com.raltarel.q.system.client.branchprofile.BranchProfileListActivity;
import com.raltarel.q.system.client.branchprofile.BranchProfileListView;
import com.raltarel.q.system.client.branchpublishing.BranchPublishActivity;
import com.raltarel.q.system.client.branchpublishing.BranchPublishView;
import com.raltarel.q.system.client.cfmprofile.CfmProfileActivity;
import com.raltarel.q.system.client.cfmprofile.CfmProfileModel;
import com.raltarel.q.system.client.cfmprofile.CfmProfileView;
import com.raltarel.q.system.client.cfmprofile.servicegroup.ServiceGroupPresenterImpl;
import com.raltarel.q.system.client.cfmprofile.workprofile.WorkProfilePresenterImpl;
import com.raltarel.q.system.client.cfmprofile.workprofile.WorkProfileView;
import com.raltarel.q.system.client.equipmentprofile.EquipmentProfileActivity;
import com.raltarel.q.system.client.equipmentprofile.EquipmentProfileView;
import com.raltarel.q.system.client.marks.MarkEditActivity;
import com.raltarel.q.system.client.marks.MarkEditView;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.place.BranchProfilePlace;
import com.raltarel.q.system.client.place.BranchPublishPlace;
import com.raltarel.q.system.client.place.EquipmentProfilePlace;
import com.raltarel.q.system.client.place.MarkPlace;
import com.raltarel.q.system.client.place.QueueProfilePlace;
import com.raltarel.q.system.client.place.ServicePlace;
import com.raltarel.q.system.client.service.ServiceEditActivity;
import com.raltarel.q.system.client.service.ServiceEditView;
import com.raltarel.qp.common.client.CommonActivityMapper;
import com.raltarel.qp.common.client.events.MenuSelectEvent;

/**
 * Builds the activity for each branch configuration place and wires its view. Branch places open
 * the edit screen for EDIT and the hierarchy otherwise; a service place opens the service editor,
 * a mark place the marks of its mark type. A place that matches nothing yields null.
 */
public class AppActivityMapper extends CommonActivityMapper {

   /**
    * Supplies the RPC proxies, the place controller, the language and the event bus for every
    * activity built here.
    */
   private ClientFactory clientFactory;

   public AppActivityMapper(ClientFactory clientFactory) {
      this.clientFactory = clientFactory;
   }

   @Override
   public Activity findActivityByPlace(Place place) {
      // Stays null for a place no branch matches, and for a MarkPlace without a mark type id.
      Activity result = null;

      if (place instanceof BranchPlace) {
         BranchPlace branchPlace = (BranchPlace) place;
         // Only EDIT opens the editor; any other action, such as the HIERARCHY used by the menu,
         // opens the hierarchy.
         if (branchPlace.getAction() == BranchPlace.Action.EDIT) {
            BranchEditActivity activity = new BranchEditActivity(clientFactory, branchPlace.getSelectedBranchId());
            // The profile id from the place is set before the view is attached.
            activity.setPreSelectedBranchProfile(branchPlace.getSelectedBranchProfileId());
            activity.setView(new BranchEditView(activity, clientFactory.getLanguage()));
            result = activity;
         } else {
            BranchHierarchyActivity activity = new BranchHierarchyActivity(clientFactory.getBranchRpc(), clientFactory.getPlaceController());
            activity.setView(new BranchHierarchyView(clientFactory.getLanguage(), activity));
            result = activity;
         }
      } else if (place instanceof BranchProfilePlace) {
         BranchProfileListActivity activity = new BranchProfileListActivity(clientFactory.getBranchProfileRpc(), clientFactory.getPlaceController());
         activity.setView(new BranchProfileListView(activity, clientFactory.getLanguage()));
         result = activity;
      } else if (place instanceof BranchPublishPlace) {
         BranchPublishActivity activity = new BranchPublishActivity(clientFactory, clientFactory.getBranchPublishRpc(), clientFactory.getPlaceController());
         activity.setView(new BranchPublishView(activity, clientFactory.getLanguage()));
         result = activity;
      } else if (place instanceof EquipmentProfilePlace) {
         // Gets both the equipment and the branch profile proxies, plus the branch profile chosen
         // in the place.
         EquipmentProfileActivity activity = new EquipmentProfileActivity(clientFactory.getEquipmentProfileRpc(), clientFactory.getBranchProfileRpc(),
               clientFactory.getLanguage(), ((EquipmentProfilePlace) place).getSelectedBranchProfile());
         activity.setView(new EquipmentProfileView(activity, clientFactory.getLanguage()));
         result = activity;
      } else if (place instanceof QueueProfilePlace) {
         // One model object is passed to the activity and to both sub-presenters, so all three
         // read and change the same state.
         CfmProfileModel model = new CfmProfileModel();
         CfmProfileActivity activity = new CfmProfileActivity(((QueueProfilePlace) place).getSelectedBranchProfileId(), clientFactory.getServiceRpc(),
               clientFactory.getQueuingProfileRpc(), clientFactory.getBranchProfileRpc(), model);
         ServiceGroupPresenterImpl serviceGroupPresenter = new ServiceGroupPresenterImpl(model, clientFactory.getLanguage());
         WorkProfilePresenterImpl workProfilePresenter = new WorkProfilePresenterImpl(model, clientFactory.getEventBus(), clientFactory.getQueuingProfileRpc());
         // The work profile view is created here and given both to its presenter and to
         // CfmProfileView, so they share one instance. The service group presenter goes to
         // CfmProfileView without a view of its own here.
         WorkProfileView workProfileView = new WorkProfileView(clientFactory.getLanguage(), workProfilePresenter, clientFactory.getEventBus());
         workProfilePresenter.setView(workProfileView);
         activity.setServiceGroupPresenter(serviceGroupPresenter);
         activity.setWorkProfilePresenter(workProfilePresenter);
         activity.setView(new CfmProfileView(activity, clientFactory.getLanguage(), serviceGroupPresenter, workProfileView));
         result = activity;
      } else if (place instanceof ServicePlace) {
         ServiceEditActivity activity = new ServiceEditActivity(clientFactory.getServiceRpc());
         // The id is read from the place; the menu's ServicePlace with EDIT still ends here,
         // whatever id it holds.
         activity.setSelectedId(((ServicePlace) place).getSelectedId());
         activity.setView(new ServiceEditView(activity, clientFactory.getLanguage()));
         result = activity;
      } else if (place instanceof MarkPlace) {
         MarkPlace markPlace = (MarkPlace) place;
         // A MarkPlace without a mark type id leaves result null.
         if (markPlace.getSelectedMarkTypeId() != null) {
            // Receives the whole factory rather than a single proxy.
            MarkEditActivity activity = new MarkEditActivity(clientFactory, markPlace.getSelectedMarkTypeId());
            activity.setView(new MarkEditView(activity, clientFactory.getLanguage()));
            result = activity;
         }
      }

      // Fired for every place, including those that give null, so menu selection follows place
      // changes before the activity is returned.
      clientFactory.getEventBus().fireEvent(new MenuSelectEvent(place));
      return result;
   }
}
