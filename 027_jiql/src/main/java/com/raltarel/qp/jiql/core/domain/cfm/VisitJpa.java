/*
 * Defines a JPA entity for one row of cfm_visits, where branch_id together with ticket_id must be
 * unique. The mapping annotations sit on the getters, so JPA uses property access. Service ids and
 * customer ids are kept as comma-separated strings: the add methods append to them and the list
 * methods parse them back into Long lists. Parameters live in a ParameterContainer and are
 * persisted as one CLOB string. The list-based constructor fills in customers and parameters, then
 * has TransactionIdUtil create transaction ids, and finally derives a checksum from the hash code.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.CfmVisit;
import com.raltarel.qp.core.util.ParameterContainer;
import com.raltarel.qp.jiql.core.stat.TransactionIdUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

@Entity
@Table(
name ="cfm_visits", uniqueConstraints = @UniqueConstraint(columnNames = {"branch_id", "ticket_id"}))
public class VisitJpa implements CfmVisit {

	// A checksum string of this length or longer is cut down to its last this-many characters.
	static final int MAX_CHECKSUM_LENGHTH = 10;

	private Long id;
	private Integer branchId;
	private String ticketId;
	private String checksum;
	// status and recycled start at 0 on a new instance. The id strings start as null, meaning no
	// entries.
	private Integer status = 0;
	private String unservedServiceIds = null;
	private Long currentServiceId;
	private String currentServiceExtName = null;
	private String servedServiceIds = null;
	private String customerIds = null;
	private Integer recycled = 0;
	private List<VisitEventJpa> visitEvents;
	private Integer appointmentId;
	private String appointmentStartTime;
	private Long createdTimestamp;
	private Long currentVisitTransactionId;
	private Long currentDeliveredServiceTransactionId;
	private Long currentServiceTransactionId;
	private String callTime;
	// Not mapped, and true unless a caller clears it.
	private boolean visitPersisted = true;
	// getParameters and setParameters convert this container to and from its persisted string
	// form.
	protected ParameterContainer parameters = new ParameterContainer();
	// Field initializers run before the constructor body, so this helper already exists when the
	// constructor calls createNewTransactionIds.
	private TransactionIdUtil transactionIdUtil = new TransactionIdUtil();

	public VisitJpa() {

	}

	public VisitJpa(Integer branchId, List<Long> customerIdList, Map<String, String> parameters) {
		this.branchId = branchId;
		// A null or empty list leaves customerIds null. For example, [5, 9] stores "5,9".
		this.addCustomerIds(customerIdList);
		if(parameters != null) {
			Iterator<String> it = parameters.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				// Every entry goes through the String overload, so all values arrive as strings.
				this.setParameter(key, parameters.get(key));
			}
		}
		// Runs after customers and parameters are set, so the visit passed to the helper already
		// carries them.
		this.transactionIdUtil.createNewTransactionIds(this);
		generateChecksum();
	}

	// The customer ids as they are stored: comma separated.
	public VisitJpa(Integer branchId, String customerIds, Map<String, String> parameters) {
		// The cast picks the List overload, because a bare null would fit both constructors. A
		// null list skips addCustomerIds. The raw string is assigned only after the chained
		// constructor has created the transaction ids and the checksum, so those steps see
		// customerIds as null.
		this(branchId, (List<Long>) null, parameters);
		this.customerIds = customerIds;
	}

	// With the "native" strategy, Hibernate picks identity, sequence or table generation to suit
	// the database dialect. It uses visit_sequence when a sequence is chosen.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "jiqlSequenceGenerator")
	@GenericGenerator(name = "jiqlSequenceGenerator", strategy = "native", parameters = @Parameter(name = "sequence", value = "visit_sequence"))
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	// @Transient keeps this out of the mapping. The seed is the instance's hashCode widened to
	// long, so it can be negative.
	@Transient
	long getChecksumSeed() {
		return this.hashCode();		
	}
	
	// Example: seed 12345 gives "12345", which is shorter than 10 and kept whole. Seed -1234567890
	// gives "-1234567890", which has 11 characters and is trimmed to its last 10, "1234567890". A
	// string of exactly 10 characters goes through substring and comes back unchanged.
	private void generateChecksum(){
		long seed = getChecksumSeed();
		
		String checksum = String.valueOf(seed);
		if(checksum.length() < MAX_CHECKSUM_LENGHTH) {            	
			setChecksum(checksum);
		} else  {
			setChecksum(checksum.substring(checksum.length() - MAX_CHECKSUM_LENGHTH));			
		}
		
	}

	public String getChecksum() {
		return this.checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Column(name = "branch_id")
	public Integer getBranchId() {
		return this.branchId;
	}

	public void setBranchId(Integer branch) {
		this.branchId = branch;
	}

	@Column(name = "ticket_id")
	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	@Column(name = "status")
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Column(name = "unserved_visit_event_ids")
	public String getUnservedServiceIds() {
		return unservedServiceIds;
	}

	public void setUnservedServiceIds(String serviceIds) {
		this.unservedServiceIds = serviceIds;
	}

	@Transient
	public void addUnservedServiceId(Long serviceId) {
		// Appends with a comma separator, so "3" plus 7 becomes "3,7". Duplicates are not checked.
		if(this.unservedServiceIds == null) {
			this.unservedServiceIds = serviceId.toString();
		} else {
			this.unservedServiceIds += "," + serviceId.toString();
		}
	}

	@Transient
	public void addUnservedServiceIds(List<Long> serviceIdList) {
		// Replaces the whole string rather than appending. A null or empty list sets the field to
		// null, whereas addServedServiceIds and addCustomerIds keep the old value in that case.
		if(serviceIdList != null && serviceIdList.size() > 0) {
			this.unservedServiceIds = "";
			for(Long serviceId: serviceIdList) {
				this.unservedServiceIds += serviceId + ",";
			}
			// Drops the trailing comma left by the loop: [3, 7] builds "3,7," and ends as "3,7".
			this.unservedServiceIds = this.unservedServiceIds.substring(0, this.unservedServiceIds.length() - 1);
		} else {
			this.unservedServiceIds = null;
		}
	}

	public void removeUnservedServiceId(Long serviceId) {
		List<Long> unservedServiceIds = getUnservedServiceIdList();
		// A Long argument selects List.remove(Object), so this removes the first equal id, not an
		// index. The list is then written back, so removing the only id leaves the field null.
		unservedServiceIds.remove(serviceId);
		addUnservedServiceIds(unservedServiceIds);
	}

	@Transient
	public List<Long> getUnservedServiceIdList() {
		List<Long> serviceList = null;
		// Returns null, not an empty list, when nothing is stored. Every segment must parse as a
		// long, or parseLong throws NumberFormatException.
		if(this.unservedServiceIds != null) {
			String[] ids = this.unservedServiceIds.split(",");
			serviceList = new ArrayList<Long>();
			for(int i=0; i<ids.length; i++) {
				serviceList.add(Long.parseLong(ids[i]));
			}
		}
		return serviceList;
	}

	@Column(name = "current_visit_event_id")
	public Long getCurrentServiceId() {
		return this.currentServiceId;
	}

	public void setCurrentServiceId(Long currentServiceId) {
		this.currentServiceId = currentServiceId;
	}

	@Column(name = "current_service_ext_name")
	public String getCurrentServiceExtName() {
		return currentServiceExtName;
	}

	public void setCurrentServiceExtName(String currentServiceExtName) {
		this.currentServiceExtName = currentServiceExtName;
	}

	@Column(name = "served_visit_event_ids")
	public String getServedServiceIds() {
		return servedServiceIds;
	}

	public void setServedServiceIds(String serviceIds) {
		this.servedServiceIds = serviceIds;
	}

	@Transient
	public void addServedServiceId(Long serviceId) {
		if(this.servedServiceIds == null) {
			this.servedServiceIds = serviceId.toString();
		} else {
			this.servedServiceIds += "," + serviceId.toString();
		}
	}

	@Transient
	public void addServedServiceIds(List<Long> serviceIdList) {
		// A null or empty list leaves servedServiceIds as it was.
		if(serviceIdList != null && serviceIdList.size() > 0) {
			this.servedServiceIds = "";
			for(Long serviceId: serviceIdList) {
				this.servedServiceIds += serviceId + ",";
			}
			this.servedServiceIds = this.servedServiceIds.substring(0, this.servedServiceIds.length() - 1);
		}
	}

	@Transient
	public List<Long> getServedServiceIdList() {
		List<Long> serviceList = null;
		if(this.servedServiceIds != null) {
			// Parses the same way as getUnservedServiceIdList: null when unset, otherwise one Long
			// per comma-separated segment.
			String[] ids = this.servedServiceIds.split(",");
			serviceList =  new ArrayList<Long>();
			for(int i=0; i<ids.length; i++) {
				serviceList.add(Long.parseLong(ids[i]));
			}
		}
		return serviceList;
	}

	@Column(name = "customer_ids")
	public String getCustomerIds() {
		return customerIds;
	}

	public void setCustomerIds(String customerIds) {
		this.customerIds = customerIds;
	}

	@Transient
	public void addCustomerId(Long customerId) {
		if(this.customerIds == null) {
			this.customerIds = customerId.toString();
		} else {
			this.customerIds += "," + customerId.toString();
		}
	}

	@Transient
	public void addCustomerIds(List<Long> customerIdList) {
		// Overwrites any existing customer string. A null or empty list keeps the old value.
		if(customerIdList != null && customerIdList.size() > 0) {
			this.customerIds = "";
			for(Long serviceId: customerIdList) {
				this.customerIds += serviceId + ",";
			}
			this.customerIds = this.customerIds.substring(0, this.customerIds.length() - 1);
		}
	}

	@Transient
	public List<Long> getCustomerIdList() {
	    // Null when no customers are stored.
	    List<Long> customerList = null;
		if(this.customerIds != null) {
			String[] ids = this.customerIds.split(",");
			customerList = new ArrayList<Long>();
			for(int i=0; i<ids.length; i++) {
				customerList.add(Long.parseLong(ids[i]));
			}
		}
		return customerList;
	}

	@Column(name = "recycled")
	public Integer getRecycled() {
		return recycled;
	}

	public void setRecycled(Integer recycled) {
		this.recycled = recycled;
	}

	@Column(name = "created_timestamp")
	public Long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	@Column(name = "current_dlv_srv_tx_id")
	public Long getCurrentDeliveredServiceTransactionId() {
		return currentDeliveredServiceTransactionId;
	}

	public void setCurrentDeliveredServiceTransactionId(Long currentDeliveredServiceTransactionId) {
		this.currentDeliveredServiceTransactionId = currentDeliveredServiceTransactionId;
	}

	@Column(name = "current_service_transaction_id")
	public Long getCurrentServiceTransactionId() {
		return currentServiceTransactionId;
	}

	public void setCurrentServiceTransactionId(Long currentServiceTransactionId) {
		this.currentServiceTransactionId = currentServiceTransactionId;
	}

	@Column(name = "current_visit_transaction_id")
	public Long getCurrentVisitTransactionId() {
		return currentVisitTransactionId;
	}

	public void setCurrentVisitTransactionId(Long currentVisitTransactionId) {
		this.currentVisitTransactionId = currentVisitTransactionId;
	}

	// Overwrites all three current transaction ids together, including any nulls passed in.
	public void setCurrentTransactionIds(Long visitTransacionId, Long serviceTransactionId, Long deliveredServiceTransactionId) {
		this.currentVisitTransactionId = visitTransacionId;
		this.currentServiceTransactionId = serviceTransactionId;
		this.currentDeliveredServiceTransactionId = deliveredServiceTransactionId;
	}

	// Persisted as a CLOB through Hibernate's StringClobType, so the whole parameter set goes into
	// one column as the container's string form.
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "parameters")
	public String getParameters() {
		return parameters.getParametersString();
	}

	public void setParameters(String parametersString) {
		this.parameters.setParametersString(parametersString);
	}

	public void setParameter(String name, String value) {
		parameters.setParameter(name, value);
	}

	public void setParameter(String name, Number value) {
		parameters.setParameter(name, value);
	}

	public void setParameter(String name, Boolean value) {
		parameters.setParameter(name, value);
	}

	@Transient
	public Set<String> getParameterNames() {
		return parameters.getParameterNames();
	}

	@Transient
	public Serializable getParameter(String parameterName) {
		return parameters.getParameter(parameterName);
	}

	@Transient
	public Map<String, Serializable> copyParameters() {
		return parameters.copyParameters();
	}

	@Override
	@Transient
	public Map<String, Serializable> getParameterMap() {
		return parameters.getParameters();
	}

	// mappedBy makes VisitEventJpa's visit field the owner, so the database link follows the
	// event's side. Events load in ascending id order.
	@OneToMany(mappedBy = "visit")
	@OrderBy("id ASC")
	public List<VisitEventJpa> getVisitEvents() {
		return visitEvents;
	}

	public void setVisitEvents(List<VisitEventJpa> visitEvents) {
		this.visitEvents = visitEvents;
	}

	public void addVisitEvent(VisitEventJpa visitEvent) {
		// Creates the list on first use when none was set or loaded. Only this in-memory list
		// changes, and the event's own visit reference decides whether the link is stored.
		if(visitEvents == null) {
			visitEvents = new ArrayList<VisitEventJpa>();
		}
		visitEvents.add(visitEvent);
	}

	public void removeParameter(String key) {
		parameters.removeParameter(key);
	}

	@Override
	@Column(name = "appointment_id")
	public Integer getAppointmentId() {
		return appointmentId;
	}

	public void setAppointmentId(Integer appointmentId) {
		this.appointmentId = appointmentId;
	}

	@Override
	@Column(name = "appointment_start_time")
	public String getAppointmentStartTime() {
		return appointmentStartTime;
	}

	public void setAppointmentStartTime(String appointmentStartTime) {
		this.appointmentStartTime = appointmentStartTime;
	}

	@Column(name = "call_time")
	public String getCallTime() {
		return callTime;
	}

	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}

	@Transient
	public boolean isVisitPersisted() {
		return visitPersisted;
	}

	public void setVisitPersisted(boolean visitPersisted) {
		this.visitPersisted = visitPersisted;
	}

	// Removes the four AfterDelay parameter keys and leaves all other parameters in place.
	public void removeFromDelayQueue() {
		removeParameter("queueIdAfterDelay");
		removeParameter("queueNameAfterDelay");
		removeParameter("queueLogicIdAfterDelay");
		removeParameter("sortPolicyAfterDelay");
	}

	public void setTransactionIdUtil(TransactionIdUtil transactionIdUtil) {
		this.transactionIdUtil = transactionIdUtil;
	}
}
