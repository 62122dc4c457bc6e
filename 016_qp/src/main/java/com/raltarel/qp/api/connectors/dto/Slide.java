/*
 * A serializable XML root describing one slide. It holds an id, a URL, a play order, a position, a
 * display time and a file type, all reached through getters and setters.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Slide implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Integer id;
	private String url;
	/**
	 * playOrder and timeToDisplay are primitives, so they default to 0 when unset, not null.
	 */
	private int playOrder;
	private String position;
	private int timeToDisplay;
	private String fileType;

	/**
	 * JAXB needs a no-argument constructor to build the object before filling its properties.
	 */
	public Slide() {
	}

	/**
	 * The parameter order differs from the field order: fileType comes before timeToDisplay. Check
	 * call sites when adding arguments.
	 */
	public Slide(Integer id, String url, int playOrder, String position, String fileType, int timeToDisplay) {
		this.id = id;
		this.url = url;
		this.playOrder = playOrder;
		this.position = position;
		this.fileType = fileType;
		this.timeToDisplay = timeToDisplay;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setPlayOrder(int playOrder) {
		this.playOrder = playOrder;
	}

	public int getPlayOrder() {
		return playOrder;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setTimeToDisplay(int timeToDisplay) {
		this.timeToDisplay = timeToDisplay;
	}

	public int getTimeToDisplay() {
		return timeToDisplay;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileType() {
		return fileType;
	}
}
