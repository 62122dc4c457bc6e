/*
 * Declares data access for appointment profiles. It covers available dates and times for a branch
 * with one service or several, profiles covering a given appointment, services provided on a date,
 * and create, read, update and delete. The create, update and deleteById declarations are
 * annotated to clear every entry of appointmentProfileCache, so cached profile data is dropped
 * after a change made through them. The overloads taking one service id and those taking a list of
 * ids both carry the average provider time as a joda Minutes value.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.springframework.cache.annotation.CacheEvict;

public interface AppointmentProfileDao extends Dao<AppointmentProfile> {

	Set<LocalDate> getAvailableAppointmentDates(String branchId, String serviceId, Minutes averageProviderTime) throws CalException;
	Set<LocalDate> getAvailableAppointmentDates(String branchId, List<String> serviceId, Minutes averageProviderTime) throws CalException;
	SortedSet<String> getAvailableAppointmentTimesForDate(String branchId, String serviceId, String date, Minutes averageProviderTime) throws CalException;
	SortedSet<String> getAvailableAppointmentTimesForDate(String branchId, List<String> serviceIds, String date, Minutes averageProviderTime) throws CalException;
	List<AppointmentProfile> getAppointmentProfilesForBranchAndService(String branchId, String serviceId) throws CalException;
	/**
	 * Takes the appointment's start and an int duration together with the branch id and the list
	 * of service ids.
	 */
	List<AppointmentProfile> getAppointmentProfilesForAppointmentAndBranchAndServices(DateTime startTime, int duration, String branchId, List<String> serviceIds) throws CalException;
	@CacheEvict(value = "appointmentProfileCache", allEntries = true)
	void deleteById(Long id) throws CalException;
	@CacheEvict(value = "appointmentProfileCache", allEntries = true)
	AppointmentProfile update(AppointmentProfile p) throws CalException;
	@CacheEvict(value = "appointmentProfileCache", allEntries = true)
	AppointmentProfile create(AppointmentProfile p) throws CalException;
	/**
	 * Accepts any object as the id, unlike deleteById, which takes a Long.
	 */
	AppointmentProfile findById(Object id) throws CalException;
	@Override
	List<AppointmentProfile> getAll() throws CalException;
	@Override
	List<AppointmentProfile> getAll(Map<String, List<String>> params) throws CalException;
	@Override
	List<AppointmentProfile> search(Map<String, List<String>> params) throws CalException;

	/**
	 * Takes the public ids of the branch and the service, and the number of customers as a plain
	 * int.
	 */
	SortedSet<String> getPossibleAppointmentTimesForDate(String branchPublicId, String servicePublicId, String date, int numberOfCustomers) throws CalException;
	/**
	 * The date arrives as a string, and its format is set by the implementation's parsing.
	 */
	List<Service> getServicesProvidedOnDate(String branchId, String dateString) throws CalException;
	/**
	 * Takes the branch id as a string, like the other branch arguments in this interface.
	 */
	List<AppointmentProfile> getAppointmentProfilesForBranch(String branchId) throws CalException;
}
