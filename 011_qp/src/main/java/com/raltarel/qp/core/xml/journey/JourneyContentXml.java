/*
 * Holds one journey content item as a JAXB-bound object whose values are all written as attributes
 * of a single element. Access is by field, so JAXB reads and writes the private fields directly,
 * and the getters and setters serve only Java callers.
 */
package com.raltarel.qp.core.xml.journey;

import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;
import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML form of a journey content.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	""
})
@XmlRootElement(name = "journeyContent")
public class JourneyContentXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	// required = true only marks the attribute as mandatory in a generated schema. The
	// unmarshaller does not reject input that lacks it unless a schema is set.
	@XmlAttribute(name = "id", required = true)
	private Integer id;

	// JAXB writes the enum constant's name here unless the enum type maps its values otherwise.
	@XmlAttribute(name = "type", required = true)
	private VerticalMessageComponentType type;

	@XmlAttribute(name = "content", required = true)
	private String content;

	// This is a boxed type, so a value never set stays null and the attribute is left out of the
	// output.
	@XmlAttribute(name = "surfaceApplicationId", required = true)
	private Integer surfaceApplicationId;

	public Integer getId() {
		return id;
	}

	public void setId(final Integer id) {
		this.id = id;
	}

	public VerticalMessageComponentType getType() {
		return type;
	}

	public void setType(final VerticalMessageComponentType type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public Integer getSurfaceApplicationId() {
		return surfaceApplicationId;
	}

	public void setSurfaceApplicationId(final Integer surfaceApplicationId) {
		this.surfaceApplicationId = surfaceApplicationId;
	}

}
