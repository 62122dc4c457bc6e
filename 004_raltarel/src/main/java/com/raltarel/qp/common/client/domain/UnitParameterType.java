/*
 * Lists the kinds of value a unit parameter can hold, from plain Integer or Boolean to references
 * such as Queue.
 */
package com.raltarel.qp.common.client.domain;

/**
  * Indicates the parameter type
  */
public enum UnitParameterType {

    Integer, Double, String, Boolean, Options, IdCode, SubIdCode, Service, Queue, ServicePoint, ServicePointIdentifier, PresentationPoint, EntryPoint, SurfaceApplication, UnitId, UnitName, DeviceController, WorkProfile, TicketTemplate
}
