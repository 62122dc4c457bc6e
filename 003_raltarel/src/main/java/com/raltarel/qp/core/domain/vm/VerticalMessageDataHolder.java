/*
 * JPA entity mapped to the vm_content table that stores one piece of string content for a pair
 * made of a surface application and a vertical message. The unique constraint on the two foreign
 * key columns allows at most one row per pair. Saving a second holder for the same pair fails in
 * the database instead of adding a row. The component type is stored beside the content.
 */
package com.raltarel.qp.core.domain.vm;

import com.raltarel.qp.core.domain.se.Surface;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "vm_content", uniqueConstraints = { @UniqueConstraint(columnNames = { "surfaceapplication_id", "verticalmessage_id" }) })
public class VerticalMessageDataHolder implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer id;
	private Surface surfaceApplication;
	private VerticalMessage verticalMessage;
	private String content;
	private VerticalMessageComponentType type;

	// The table generator keeps its counter in the id_gen table under the key vm_content and
	// reserves 50 ids per allocation.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "vm_content", allocationSize = 50)
	public Integer getId() {
		return id;
	}	
	public void setId(Integer id) {
		this.id = id;
	}

	
	// Each message and each surface application can own many holders, while each holder points to
	// exactly one of each.
	@ManyToOne
	public VerticalMessage getVerticalMessage() {
		return verticalMessage;
	}
	public void setVerticalMessage(VerticalMessage verticalMessage) {
		this.verticalMessage = verticalMessage;
	}
	@ManyToOne
	public Surface getSurfaceApplication() {
		return surfaceApplication;
	}
	public void setSurfaceApplication(Surface surfaceApplication) {
		this.surfaceApplication = surfaceApplication;
	}
	// The content is stored as a character LOB through Hibernate's MaterializedClobType, so its length
	// is not limited by a varchar column.
	@Lob
	@Type(type = "org.hibernate.type.MaterializedClobType")
	@Column(name = "content")
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	
	// The enum is stored by constant name, so renaming a VerticalMessageComponentType constant
	// leaves existing rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	public VerticalMessageComponentType getType() {
		return type;
	}
	public void setType(VerticalMessageComponentType type) {
		this.type = type;
	}

}
