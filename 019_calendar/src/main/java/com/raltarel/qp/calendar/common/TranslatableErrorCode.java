package com.raltarel.qp.calendar.common;

/**
 * Interface defining error codes to look up translations for
 */
public interface TranslatableErrorCode {

  /** Cannot delete branch */
  String CANNOT_DELETE_BRANCH = "error.delete.branch";

  /** Cannot delete service */
  String CANNOT_DELETE_SERVICE = "error.delete.service";

  /** Cannot delete resource */
  String CANNOT_DELETE_RESOURCE = "error.delete.resource";

  /** Cannot delete resource group */
  String CANNOT_DELETE_RESOURCE_GROUP = "error.delete.resourcegroup";

  /** Cannot delete capacity limit */
  String CANNOT_DELETE_CAPACITY = "error.delete.capacity";

  /**
   * These values are translation lookup keys, so changing one separates it from its translated
   * text.
   */
  String CANNOT_UPDATE_PAST_APPOINTMENT = "error.cannot.update.appointment.past";

  String CANNOT_CREATE_PAST_APPOINTMENT = "error.cannot.create.appointment.past";

  String CANNOT_CREATE_APPOINTMENT_START_AFTER_END = "error.cannot.create.appointment.start.after.end";

  String CANNOT_CREATE_APPOINTMENT_WITHOUT_BRANCH = "error.cannot.create.appointment.without.branch";

  /**
   * Unlike the other keys, this one has no "error." prefix.
   */
  String USER_NOT_PERMITTED_ON_BRANCH = "user.not.permitted.on.branch";
}
