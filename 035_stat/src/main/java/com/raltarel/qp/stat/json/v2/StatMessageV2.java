/*
 * Top-level v2 statistics message: a client version, a serial and name whose accessors are marked
 * deprecated, and a list of DataV2 batches.
 */
package com.raltarel.qp.stat.json.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StatMessageV2 {

	@JsonProperty("client_version")
	private Integer clientVersion;

	private String serial;

	@Deprecated
	private String name;

	/**
	 * Starts empty, so a message with no "data" key yields an empty batch list.
	 */
	private List<DataV2> data = new ArrayList<DataV2>();

	@JsonProperty("client_version")
	public Integer getClientVersion() {
		return clientVersion;
	}

	@JsonProperty("client_version")
	public void setClientVersion(Integer clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Deprecated
	public void setSerial(String serial) {
		this.serial = serial;
	}

	@Deprecated
	public String getSerial() {
		return serial;
	}

	@Deprecated
	public void setName(String name) {
		this.name = name;
	}

	@Deprecated
	public String getName() {
		return name;
	}

	public void setData(List<DataV2> data) {
		this.data = data;
	}

	public List<DataV2> getData() {
		return data;
	}

}
