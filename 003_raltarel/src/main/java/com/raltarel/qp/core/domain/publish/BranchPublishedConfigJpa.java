/*
 * JPA entity that maps the published-configuration fields it inherits onto the
 * branch_publish_configs table by annotating overridden getters, so property access reads values
 * held in the parent classes. Branch id is the primary key, so the table holds one row per branch,
 * and agent id is the only stored field added here. Agent name, branch name and config state are
 * transient and never stored.
 */
package com.raltarel.qp.core.domain.publish;

import com.raltarel.qp.api.util.TimeUtilV2;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table( name = "branch_publish_configs" )
public class BranchPublishedConfigJpa extends BranchPublishedConfig {
	public BranchPublishedConfigJpa() {
		super();
	}

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	/**
	 * Builds a record in the PUBLISHING state stamped with the server time. The checksum is the
	 * config string's hashCode, so config must not be null. timeUtilV2 is already set here because
	 * field initializers run before this body.
	 */
	public BranchPublishedConfigJpa( Integer branchId, String agentId, String config ) {
		setBranchId( branchId );
		this.agentId = agentId;
		setPublishDate( timeUtilV2.getServerTimeAsString() );
		setPublishState( "PUBLISHING" );
		setXmlConfig( config );
		setChecksum( config.hashCode() );
	}

	@Id
	@Column(name = "branch_id")
	public Integer getBranchId() {
		return super.getBranchId();
	}
	
	String agentId;

	@Column(name = "agent_id")
	public String getAgentId() {
		return agentId;
	}

	public void setAgentId( String agentId ) {
		this.agentId = agentId;
	}

	@Column(name = "version")
	public Integer getVersion() {
		return super.getVersion();
	}

	@Column(name = "publish_state")
	public String getPublishState() {
		return super.getPublishState();
	}

	@Column(name = "publish_date")
	public String getPublishDate() {
		return super.getPublishDate();
	}

	@Column(name = "retrieve_date")
	public String getRetrievedDate() {
		return super.getRetrievedDate();
	}

	@Column(name = "deploy_date")
	public String getDeployedDate() {
		return super.getDeployedDate();
	}

	@Column(name = "message")
	public String getStateMessage() {
		return super.getStateMessage();
	}

	@Column(name = "description", length = 512)
	public String getDescription() {
		return super.getDescription();
	}

	@Lob
	@Column(name = "data")
	@Type(type = "org.hibernate.type.MaterializedClobType")
	public String getXmlConfig() {
		return super.getXmlConfig();
	}

	@Column(name = "checksum")
	public Integer getChecksum() {
		return super.getChecksum();
	}

	@Transient
	public String getAgentName() {
		return super.getAgentName();
	}

	@Transient
	public String getBranchName() {
		return super.getBranchName();
	}

	@Transient
	public String getConfigState() {
		return super.getConfigState();
	}

	/**
	 * Adds agent id to the parent's comparison, and hashCode mixes it in with the usual 31
	 * multiplier so the two stay consistent.
	 */
	@Override
	public boolean equals( Object o ) {
		if (this == o)
			return true;
		if (!(o instanceof BranchPublishedConfigJpa))
			return false;
		if (!super.equals( o ))
			return false;

		BranchPublishedConfigJpa that = (BranchPublishedConfigJpa) o;

		if (agentId != null ? !agentId.equals( that.agentId ) : that.agentId != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (agentId != null ? agentId.hashCode() : 0);
		return result;
	}
}
