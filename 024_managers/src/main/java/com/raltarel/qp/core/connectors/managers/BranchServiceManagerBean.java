/*
 * Serves branch and system details to connector callers as a stateless EJB, turning records from
 * the injected branch manager and central system manager into connector DTOs. getBranch fetches
 * one BranchDTO and passes it through createFullBranch, which turns the time zone into an offset
 * string plus its ID and copies the branch parameters into a fresh set. getBranches returns the
 * branch manager's list unchanged. getSystemInformation builds its answer from two system
 * parameter lookups and static build data from About.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.util.TimeUtil;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.About;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class BranchServiceManagerBean extends ProxyUtil implements BranchServiceManager {

  @EJB
  private BranchManager branchManager;

  @EJB
  private CentralSystemManager systemManager;

  public BranchServiceManagerBean() {
  }

  @Override
  public List<TinyBranch> getBranches() throws QException {
    return branchManager.getBranches();
  }

  @Override
  public BranchInformation getBranch(Integer branchId) throws QException {
    BranchDTO fromBranch = branchManager.getBranch(branchId);
    return createFullBranch(fromBranch);
  }

  /**
   * Builds the full connector view of one branch. fromBranch and its time zone must both be
   * non-null, because their getters are called directly. The time zone is read twice: once for the
   * offset text and once for the zone ID field.
   */
  public BranchInformation createFullBranch(BranchDTO fromBranch) {
    BranchInformation dto = new BranchInformation();
    dto.setId(fromBranch.getId());
    dto.setName(fromBranch.getName());
    dto.setDescription(fromBranch.getDescription());
    dto.setTimeZone(TimeUtil.timeZoneOffsetAsString(fromBranch.getTimeZone()));
    dto.setTimeZoneID(fromBranch.getTimeZone().getID());
    dto.setEnabled(fromBranch.isEnabled());
    dto.setBranchParameters(convertToConnectorSet(fromBranch.getBranchParameters()));
    return dto;
  }

  private Set<BranchParameter> convertToConnectorSet(Set<BranchParameterDTO> dtoSet) {
    Set<BranchParameter> set = new HashSet<>();
    // A null parameter set gives an empty set rather than null, so the result always has a usable
    // parameter collection.
    if (dtoSet != null) {
      for (BranchParameterDTO branchParameterDTO : dtoSet) {
        BranchParameter param = new BranchParameter();
        param.setKey(branchParameterDTO.getKey());
        param.setValue(branchParameterDTO.getValue());
        set.add(param);
      }
    }
    return set;
  }

  public TinyBranch createBranch(BranchDTO fromBranch) {
    TinyBranch branch = new TinyBranch();
    branch.setId(fromBranch.getId());
    branch.setName(fromBranch.getName());
    return branch;
  }

  /**
   * Maps each BranchDTO to a TinyBranch that holds only the id and name, in input order; a null
   * input gives an empty list.
   */
  public List<TinyBranch> createBranchList(List<BranchDTO> fromBranches) {
    List<TinyBranch> connectorBranches = new ArrayList<>();
    if (fromBranches != null) {
      for (BranchDTO fromBranch : fromBranches) {
        connectorBranches.add(createBranch(fromBranch));
      }
    }
    return connectorBranches;
  }

  @Override
  public SystemInformation getSystemInformation() throws QException {
    SystemInformation systemInformation = new SystemInformation();
    systemInformation.setLicenseCompanyName(systemManager.getSystemParameterValueForDefaultAgentProfile("license.licensee.name"));
    systemInformation.setProductName(About.getProductName());
    systemInformation.setProductVersion(About.getBuildVersion());
    systemInformation.setReleaseName(About.getReleaseName());
    // The default language is read from the parameter scope named by the default agent constant
    // under the locale key, and getValue is called on the lookup result directly.
    systemInformation.setDefaultLanguage(systemManager.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "general.system.locale").getValue());
    return systemInformation;
  }

}
