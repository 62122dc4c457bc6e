/*
 * Holds a mark type for a GWT client, with Bean Validation limits on name and description and a
 * count of marks.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class MarkTypeUI implements IsSerializable {

    /**
     * An Integer, so it is null until an id is set.
     */
    private Integer id;
	
	/**
	 * Name must be non-null and 1 to 100 characters long; the messages are keys, not display text.
	 */
	@NotNull(message = "error.gui.name.required")
	@Size(min = 1, max = 100, message = "error.gui.name.length.invalid")
	private String name;
	
	/**
	 * Null passes the Size check, so only a description over 255 characters fails.
	 */
	@Size(max = 255, message = "error.gui.description.length.invalid")
	private String description;
	
	private boolean useCode;
	private boolean visible;
	private boolean outcome;
	
	/**
	 * Defaults to 0 and is not checked against anything.
	 */
	private int numberOfMarks;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isUseCode() {
		return useCode;
	}

	public void setUseCode(boolean useCode) {
		this.useCode = useCode;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isOutcome() {
		return outcome;
	}

	public void setOutcome(boolean outcome) {
		this.outcome = outcome;
	}

	public int getNumberOfMarks() {
		return numberOfMarks;
	}

	public void setNumberOfMarks(int numberOfMarks) {
		this.numberOfMarks = numberOfMarks;
	}

}
