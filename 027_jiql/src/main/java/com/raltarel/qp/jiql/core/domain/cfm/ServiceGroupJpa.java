/*
 * Maps a service group row in cfm_service_group, linking one required queue template to a list of
 * services through the cfm_service_grp_service join table and holding the segmentation rules that
 * point back at the group. The @Id annotation sits on getId, so JPA uses property access: every
 * mapping is read from the getter annotations, and the provider reads and writes state through the
 * getters and setters rather than the fields.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Service Group
 */
@Entity
@Table(name = "cfm_service_group")
@Cacheable
public class ServiceGroupJpa {
	
	private Integer id;
	
	/**
	 * Identifier carried over from the source configuration and stored in orig_id; it is separate
	 * from the generated id, and ServiceGroupDao.findByOrigId returns a list for it.
	 */
	private Integer origId;
	
	private List<ServiceJpa> services;
	
	// Segmentation rules are on the 'many' side
	private List<SegmentationRuleJpa> segmentationRules;
	
	private QueueTemplateJpa queueTemplate;
		
	public ServiceGroupJpa() {
	}

	public ServiceGroupJpa(Integer origId, List<ServiceJpa> services, QueueTemplateJpa queueTemplate) {
		this.origId = origId;
		this.services = services;
		this.queueTemplate = queueTemplate;
	}

	/**
	 * Ids come from the 'serviceGroups' row of the id_gen table; allocationSize 1 makes each
	 * insert take exactly the next value from that row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
	@TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "serviceGroups", allocationSize = 1)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	@Column(name = "orig_id", nullable = false)
	public Integer getOrigId() {
		return origId;
	}

	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	/**
	 * mappedBy makes SegmentationRuleJpa.serviceGroup the owning side, so only that property
	 * decides the stored link; this list is loaded lazily on first access.
	 */
	@OneToMany(mappedBy = "serviceGroup", fetch = FetchType.LAZY)
	public List<SegmentationRuleJpa> getSegmentationRules() {
		return segmentationRules;
	}

	public void setSegmentationRules(final List<SegmentationRuleJpa> segmentationRules) {
		this.segmentationRules = segmentationRules;
	}
	
	/**
	 * Creates the list on first use. It does not set the rule's serviceGroup, so the caller must
	 * set it for the link to be stored, because this side is not the owner.
	 */
	public void addSegmentationRule(final SegmentationRuleJpa segmentationRule) {
		if (segmentationRules == null) {
			segmentationRules = new ArrayList<>();
		}
		segmentationRules.add(segmentationRule);
	}

	@ManyToMany
	@JoinTable(name = "cfm_service_grp_service", 
		joinColumns = @JoinColumn(name = "service_group_id", referencedColumnName = "id"), 
		inverseJoinColumns = @JoinColumn(name = "service_id", referencedColumnName = "id"))
	public List<ServiceJpa> getServices() {
		return services;
	}

	public void setServices(List<ServiceJpa> services) {
		this.services = services;
	}
	
	/**
	 * Required one-to-one link held in the non-null template_queue_id column of the group's own
	 * table.
	 */
	@OneToOne
	@JoinColumn(name = "template_queue_id", nullable = false)
	public QueueTemplateJpa getQueueTemplate() {
		return queueTemplate;
	}
	
	public void setQueueTemplate(QueueTemplateJpa templateQueue) {
		this.queueTemplate = templateQueue;
	}

	/**
	 * Equality ignores the generated id and compares origId, segmentation rules, queue template
	 * and services by value, so two groups with the same contents count as equal even before
	 * either is saved.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceGroupJpa other = (ServiceGroupJpa) obj;
		if (origId == null) {
			if (other.origId != null)
				return false;
		} else if (!origId.equals(other.origId))
			return false;
		if (segmentationRules == null) {
			if (other.segmentationRules != null)
				return false;
		} else if (!segmentationRules.equals(other.segmentationRules))
			return false;
		if (queueTemplate == null) {
			if (other.queueTemplate != null)
				return false;
		} else if (!queueTemplate.equals(other.queueTemplate))
			return false;
		if (services == null) {
			if (other.services != null)
				return false;
		} else if (!services.equals(other.services))
			return false;
		return true;
	}
}
