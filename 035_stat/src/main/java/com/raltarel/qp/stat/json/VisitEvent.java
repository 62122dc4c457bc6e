/*
 * Holds one timestamped event inside a Visit's event list, bound to JSON by Jackson. The timestamp
 * is converted by DateTimeSerializer when written and DateTimeDeserializer when read. Its other
 * properties are nested objects naming the service, queue, entry point, service point, staff and
 * work profile involved. The "event" root name only takes effect when the ObjectMapper has root
 * wrapping enabled.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.raltarel.qp.api.event.VisitEventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonRootName("event")
public class VisitEvent {

	/**
	 * The JSON key "event_id" carries the event's type, which Jackson converts to VisitEventType;
	 * the Java name and the key differ, so searches for either must use both.
	 */
	@JsonProperty("event_id")
	private VisitEventType eventType;
	
	@JsonProperty("time_stamp")
	private Date timeStamp;
	
	private Service service;
	
	@JsonProperty("delivered_services")
	private List<DeliveredService> deliveredServices = new ArrayList<DeliveredService>();
	
	private Queue queue;
	
	@JsonProperty("entry_point")
	private EntryPoint entryPoint;
	
	@JsonProperty("service_point")
	private ServicePoint servicePoint;
	
	/**
	 * No annotation, so the keys "service", "queue" and "staff" come from the accessor names.
	 */
	private Staff staff;
	
	@JsonProperty("work_profile")
	private WorkProfile workProfile;

	@JsonProperty("event_id")
	public VisitEventType getEventType() {
		return eventType;
	}

	@JsonProperty("event_id")
	public void setEventType(VisitEventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * The custom serializer sits on the getter and the deserializer on the setter, so the date's
	 * text format is defined in those two classes. Changing one without the other breaks the round
	 * trip of "time_stamp".
	 */
	@JsonSerialize(using = DateTimeSerializer.class)
	@JsonProperty("time_stamp")
	public Date getTimeStamp() {
		return timeStamp;
	}

	@JsonProperty("time_stamp")
	@JsonDeserialize(using = DateTimeDeserializer.class)
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	@JsonProperty("delivered_services")
	public List<DeliveredService> getDeliveredServices() {
		return deliveredServices;
	}

	@JsonProperty("delivered_services")
	public void setDeliveredServices(List<DeliveredService> deliveredServices) {
		this.deliveredServices = deliveredServices;
	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}

	@JsonProperty("entry_point")
	public EntryPoint getEntryPoint() {
		return entryPoint;
	}

	@JsonProperty("entry_point")
	public void setEntryPoint(EntryPoint entryPoint) {
		this.entryPoint = entryPoint;
	}

	@JsonProperty("service_point")
	public ServicePoint getServicePoint() {
		return servicePoint;
	}

	@JsonProperty("service_point")
	public void setServicePoint(ServicePoint servicePoint) {
		this.servicePoint = servicePoint;
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}

	@JsonProperty("work_profile")
	public WorkProfile getWorkProfile() {
		return workProfile;
	}

	@JsonProperty("work_profile")
	public void setWorkProfile(WorkProfile workProfile) {
		this.workProfile = workProfile;
	}

}
