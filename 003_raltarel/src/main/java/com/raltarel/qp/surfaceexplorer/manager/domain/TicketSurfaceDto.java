/*
 * A serializable, mutable holder for one ticket surface. It carries the surface's size, template
 * id and name, a positioned message area, and its text content with an optional id for that
 * content. Every field is read and written through plain getters and setters.
 */
package com.raltarel.qp.surfaceexplorer.manager.domain;

import com.raltarel.qp.surfaceexplorer.util.ticketparsing.PositionedArea;
import com.raltarel.qp.util.text.TextInfo;

import java.io.Serializable;

public class TicketSurfaceDto implements Serializable {

	/**
	 * The fixed serialVersionUID keeps already serialized instances readable for as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 2770470280121385831L;
	
	private int width;
	private int height;
	private int ticketTemplateId;
	private String name;
	
	private PositionedArea verticalMessageArea;
	private TextInfo textContent;
	/**
	 * This is a boxed Integer, unlike the int fields, so it can be null when no text content id
	 * has been assigned.
	 */
	private Integer textContentId;

	/**
	 * The no-argument constructor leaves the int fields at 0 and the references at null.
	 */
	public TicketSurfaceDto() {
	}
	
	/**
	 * Sets only the template id, the message area and the text content. Width, height, name and
	 * textContentId keep their defaults until their setters are called.
	 */
	public TicketSurfaceDto(int ticketTemplateId, PositionedArea verticalMessageArea, TextInfo textContent) {
		this.ticketTemplateId = ticketTemplateId;
		this.verticalMessageArea = verticalMessageArea;
		this.textContent = textContent;
	}
	
	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}


	public int getTicketTemplateId() {
		return ticketTemplateId;
	}


	public void setTicketTemplateId(int ticketTemplateId) {
		this.ticketTemplateId = ticketTemplateId;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public PositionedArea getVerticalMessageArea() {
		return verticalMessageArea;
	}


	public void setVerticalMessageArea(PositionedArea verticalMessageArea) {
		this.verticalMessageArea = verticalMessageArea;
	}


	public TextInfo getTextContent() {
		return textContent;
	}


	public void setTextContent(TextInfo textContent) {
		this.textContent = textContent;
	}


	public Integer getTextContentId() {
		return textContentId;
	}


	public void setTextContentId(Integer textContentId) {
		this.textContentId = textContentId;
	}
}
