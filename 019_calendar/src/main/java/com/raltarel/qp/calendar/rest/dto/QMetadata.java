/*
 * Holds the meta block returned beside a result list, set field by field by whoever builds the
 * response.
 */
package com.raltarel.qp.calendar.rest.dto;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The "meta" part of a response: the result count and the query parameters it was built from.
 * Parameters without a field of their own are kept in arguments.
 */
public class QMetadata implements Serializable {

	/**
	 * A primitive, so it reads 0 when never set, while the boxed offset and limit read null.
	 */
	private int totalResults;
	private String start;
	private String end;
	private String fields;
	private Integer offset;
	private Integer limit;
	/**
	 * Declared as HashMap rather than Map, so setArguments takes only a HashMap; it starts empty
	 * so arguments can be put straight away.
	 */
	private HashMap<String, String> arguments = new HashMap<String, String>();

	public QMetadata() {
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public HashMap<String, String> getArguments() {
		return arguments;
	}

	public void setArguments(HashMap<String, String> arguments) {
		this.arguments = arguments;
	}
}
