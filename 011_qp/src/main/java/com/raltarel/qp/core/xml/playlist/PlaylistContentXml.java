/*
 * Carries one playlist content item for JAXB, writing every value as an attribute of one element.
 * JAXB uses the private fields directly, while the getters and setters exist for Java code that
 * builds or reads the item.
 */
package com.raltarel.qp.core.xml.playlist;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML form of a playlist content item.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	""
})
@XmlRootElement(name = "journeyContent")
public class PlaylistContentXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "id", required = true)
	private Integer id;

	// Passed through as text; nothing here checks URL syntax.
	@XmlAttribute(name = "url", required = true)
	private String url;

	// A primitive int, so unlike the Integer id it is always written. If never set it appears as
	// "0", for example playOrder="0".
	@XmlAttribute(name = "playOrder", required = true)
	private int playOrder;

	@XmlAttribute(name = "position", required = true)
	private String position;

	// Also primitive, so an unset value marshals as 0 instead of being omitted.
	@XmlAttribute(name = "timeToDisplay", required = true)
	private int timeToDisplay;

	// Free text; nothing here limits it to known file types.
	@XmlAttribute(name = "fileType", required = true)
	private String fileType;

	public Integer getId() {
		return id;
	}

	public void setId(final Integer id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPlayOrder() {
		return playOrder;
	}

	public void setPlayOrder(int playOrder) {
		this.playOrder = playOrder;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getTimeToDisplay() {
		return timeToDisplay;
	}

	public void setTimeToDisplay(int timeToDisplay) {
		this.timeToDisplay = timeToDisplay;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

}
