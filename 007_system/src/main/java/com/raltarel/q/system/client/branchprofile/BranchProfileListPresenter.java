/*
 * Contract between the branch profile list and its activity; View is what the activity calls to
 * show rows, messages and validation errors.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Drives the branch profile list: loads the profiles, saves a created or edited profile, deletes
 * one and navigates to the screens of a profile.
 */
public interface BranchProfileListPresenter {

  public interface View extends IsWidget {
    /**
     * servicesInSystem comes from a separate RPC made before the profiles are fetched.
     */
    void renderList(List<BranchProfileRowUI> branchProfiles, boolean servicesInSystem);

    void showSuccessMessage(String message);

    void showErrorMessage(String message);

    void hideCreateDialog();

    <T> void displayValidationErrors(Set<ConstraintViolation<T>> violations);
  }

  /**
   * In the activity, navigation goes straight to the PlaceController.
   */
  void goTo(Place place);

  void saveBranchProfile(BranchProfileRowUI branchProfile);

  void deleteBranchProfile(Integer branchProfileId);
}
