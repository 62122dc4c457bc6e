/*
 * Maps a service group, which belongs to one branch profile and has a queuing type, an eagerly
 * loaded list of services, one required default queue and a list of segmentation rules. Services
 * are linked through the service_group_service join table without cascading, so they must already
 * be persistent. The default queue and the segmentation rules cascade, so they are saved and
 * removed together with the group. The queries in ServiceGroupJpaDao walk these mappings from a
 * group to its services and to its branch profile's branches.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.api.domain.QueuingType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "service_groups")
public class ServiceGroupJpa{


	private Integer id;
	private BranchProfileJpa branchProfile;
	private QueuingType queuingType;
	private List<ServiceJpa> services;
	private QueueJpa defaultQueue;
	private List<SegmentationRuleJpa> segmentations;

	public ServiceGroupJpa() {
		super();
	}


	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
	@TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "service_groups", allocationSize = 50)
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * The join column is not nullable, so a group cannot be stored without a branch profile.
	 */
	@ManyToOne
	@JoinColumn(name = "branch_profile_id", nullable = false)
	public BranchProfileJpa getBranchProfile() {
		return branchProfile;
	}
	public void setBranchProfile(BranchProfileJpa branchProfile) {
		this.branchProfile = branchProfile;
	}
	
	@Column(name = "queuing_type", nullable = false)
	public QueuingType getQueuingType() {
		return queuingType;
	}
	public void setQueuingType(QueuingType queuingType) {
		this.queuingType = queuingType;
	}
	
	/**
	 * EAGER fetch loads the services along with the group, so they stay readable after the
	 * persistence context closes. The lazy segmentations list does not, which is why
	 * ServiceGroupJpaDao initializes it by hand.
	 */
	@ManyToMany(fetch=FetchType.EAGER)
	@JoinTable (name="service_group_service",
		joinColumns = 
			@JoinColumn(name="service_group_id"),
			inverseJoinColumns= @JoinColumn(name="service_id"))
	public List<ServiceJpa> getServices() {
		return services;
	}
	public void setServices(List<ServiceJpa> services) {
		this.services = services;
	}
	
	@OneToOne(cascade = {CascadeType.ALL}, optional = false)
	public QueueJpa getDefaultQueue() {
		return defaultQueue;
	}
	public void setDefaultQueue(QueueJpa defaultQueue) {
		this.defaultQueue = defaultQueue;
	}

	/**
	 * Without orphanRemoval, taking a rule out of this list only deletes its row in
	 * service_group_segmentation. The segmentation rule itself stays until it is removed
	 * explicitly.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinTable(name = "service_group_segmentation",
		joinColumns = {
			@JoinColumn(name = "service_group_id")
		},
		inverseJoinColumns = {
			@JoinColumn(name = "segmentation_id")
		}
	)
	public List<SegmentationRuleJpa> getSegmentations() {
		return segmentations;
	}
	public void setSegmentations(List<SegmentationRuleJpa> segmentations) {
		this.segmentations = segmentations;
	}
	

}
