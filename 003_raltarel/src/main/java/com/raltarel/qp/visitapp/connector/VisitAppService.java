/*
 * Declares the operations a visit-application connector offers. They cover listing services and
 * branches, each also by the id of the other, waiting times and branch-local time, creating and
 * removing visits, visit statuses per branch, the license, and generic visit events. Lookups keyed
 * by branch or service take Long ids, except getBranch, which takes an Integer.
 */
package com.raltarel.qp.visitapp.connector;

import com.raltarel.qp.api.connectors.dto.ServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.visitapp.Branch;
import com.raltarel.qp.visitapp.License;
import com.raltarel.qp.visitapp.Service;
import com.raltarel.qp.visitapp.Visit;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public interface VisitAppService
{
  public abstract List<Service> getServices()
    throws QException;
  
  public abstract List<Service> getServices(Long branchId)
    throws QException;
  
  public abstract List<Branch> getBranches(Long serviceId)
    throws QException;
  
  public abstract Integer getWaitingTime(Long branchId, Long serviceId)
    throws QException, QException;
  
  public abstract Visit createVisit(Long branchId, Long serviceId, Map<String, String> metadata)
    throws QException;
  
  /**
   * Same as the other createVisit overload, with an extra delay.
   */
  public abstract Visit createVisit(Long branchId, Long serviceId, Integer delay, Map<String, String> metadata)
    throws QException;
  
  public abstract void removeTicket(Visit visit)
    throws QException;
  
  public abstract Calendar getCurrentTimeOfBranch(Long branchId)
    throws QException;
  
  public abstract List<Branch> getBranches()
    throws QException;
  
  public abstract Branch getBranch(Integer branchId)
    throws QException;
  
  public abstract License getLicense()
    throws QException;
  
  /**
   * The only method here that declares no QException, so callers are not forced to handle that
   * exception when they call it.
   */
  public abstract boolean isCloudEnabled();
  
  public abstract Map<Long, VisitStatus> getVisitsOnBranch(Long branchId)
    throws QException;
  
  public abstract List<ServiceWaitInfo> getServicesWithWaitingInfoOnBranch(Long branchId)
    throws QException;
  
  /**
   * Event name and parameters are passed as plain strings. The interface sets no rule on their
   * content, so each implementation decides what it accepts.
   */
  public void addGenericVisitEvent(Long branchId, Long visitId, String eventName, Map<String, String> params) throws QException;
}
