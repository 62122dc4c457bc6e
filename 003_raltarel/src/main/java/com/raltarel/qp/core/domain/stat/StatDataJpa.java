/*
 * JPA entity for the stat_data table, where each row is one saved statistics message. It holds a
 * JSON CLOB, its save time and a resend flag that StatDataJpaDao uses to tell unsent rows (true)
 * from sent ones (false).
 */
package com.raltarel.qp.core.domain.stat;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "stat_data")
public class StatDataJpa implements Serializable {

	/**
	 * Ids come from the id_gen row keyed stat_data. With allocationSize 50 the provider reserves
	 * ids in blocks of 50, so stored ids need not be consecutive.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator="central_seq_table")
	@TableGenerator(
		name="central_seq_table", 
		table="id_gen",
		pkColumnName="id_name",
		valueColumnName="id_val",
		pkColumnValue="stat_data",
		allocationSize=50)
	private Integer id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name =  "saved_date")
	private Calendar savedDate;

	/**
	 * Mapped as a non-nullable CLOB through Hibernate's materialized CLOB type.
	 */
	@Lob
	@Type(type = "org.hibernate.type.MaterializedClobType")
	@Column(name = "json_string", nullable = false)
	private String JSONString;
	
	/**
	 * Nullable Boolean: a row whose resend is null matches neither the unsent count nor the
	 * sent-message delete in StatDataJpaDao.
	 */
	@Column(name = "resend")
	private Boolean resend;


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Calendar getSavedDate() {
		return savedDate;
	}

	public void setSavedDate(Calendar savedDate) {
		this.savedDate = savedDate;
	}

	public String getJSONString() {
		return JSONString;
	}

	public void setJSONString(String jSONString) {
		JSONString = jSONString;
	}

	public Boolean getResend() {
		return resend;
	}

	public void setResend(Boolean resend) {
		this.resend = resend;
	}



}
