/*
 * Kinds of value a parameter can take. JAXB writes and reads each kind by its exact constant name,
 * for example in the "type" attribute of options.
 */
package com.raltarel.qp.core.xml.template;

public enum ParameterType {
    Integer, Double, String, Boolean,
    Options,
    IdCode, SubIdCode, Service, Queue, ServicePoint, ServicePointIdentifier, PresentationPoint, EntryPoint,
    SurfaceApplication,
    UnitId, UnitName, DeviceController,
    WorkProfile,
    TicketTemplate;
}
