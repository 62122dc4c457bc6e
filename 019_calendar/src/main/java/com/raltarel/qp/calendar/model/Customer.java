/*
 * Holds a customer record in memory only: the class carries no JPA mapping, so it is filled from
 * whatever customer source the caller reads and then passed around or serialized as a plain bean.
 * Identity rests solely on the id; names, contact data and the custom text play no part in
 * equality.
 */
package com.raltarel.qp.calendar.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A customer as kept by the customer service (central or the external customer DB). Only the id
 * of a customer is stored with an appointment. Customers are equal when their ids are.
 */
public class Customer implements Serializable {

	private Long id;
	private Long qpId;
	private String publicId;
	private String externalId;
	private String identificationNumber;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String addressLine1;
	private String addressLine2;
	private String addressCity;
	private String addressState;
	private String addressZip;
	private String addressCountry;
	private Date dateOfBirth;
	private Date created;
	private Date updated;
	/**
	 * Free text carried through unchanged; this class does not parse it.
	 */
	private String custom;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getQpId() {
		return qpId;
	}

	public void setQpId(Long qpId) {
		this.qpId = qpId;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getIdentificationNumber() {
		return identificationNumber;
	}

	public void setIdentificationNumber(String identificationNumber) {
		this.identificationNumber = identificationNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public String getAddressState() {
		return addressState;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public String getAddressZip() {
		return addressZip;
	}

	public void setAddressZip(String addressZip) {
		this.addressZip = addressZip;
	}

	public String getAddressCountry() {
		return addressCountry;
	}

	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A customer without an id equals only itself, so two unsaved customers with identical
		// data stay distinct; the instanceof check also lets a subclass with the same id compare
		// equal.
		if (!(o instanceof Customer) || id == null) {
			return false;
		}
		// Example: two customers with id 7 and different names are equal; a customer with id 7 and
		// one with a null id are not, since 7.equals(null) is false.
		return id.equals(((Customer) o).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals: with an id the hash is the id's hash, and without one it is the identity
		// hash. Assign the id before putting a customer into a hash-based collection, because the
		// hash changes once the id is set.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
