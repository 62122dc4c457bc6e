package com.raltarel.qp.core.domain.publish;

/**
 * Adds the published XML and its checksum to the publish state. The JPA subclass maps these to
 * columns.
 */
public class BranchPublishedConfig extends BranchPublishState {

	String xmlConfig;

	Integer checksum;

	/**
	 * @return the xmlConfig
	 */
	public String getXmlConfig() {
		return xmlConfig;
	}

	/**
	 * @param config the xmlConfig to set
	 */
	public void setXmlConfig( String config ) {
		this.xmlConfig = config;
	}

	/**
	 * @return the checksum
	 */
	public Integer getChecksum() {
		return checksum;
	}

	/**
	 * @param checksum the checksum to set
	 */
	public void setChecksum( Integer checksum ) {
		this.checksum = checksum;
	}

	
	
}
