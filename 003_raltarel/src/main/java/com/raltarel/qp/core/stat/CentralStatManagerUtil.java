/*
 * Static helpers that turn raw event values into the stat JSON model objects used by
 * CentralStatManagerBean, and that build the stat server address from system parameters. The
 * branch, branch group, hierarchy and appointment builders fill defaults for missing optional
 * values and widen integer ids to long. The shared TimeUtilV2 parses appointment times.
 */
package com.raltarel.qp.core.stat;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.config.api.dto.BranchHierarchyItemDto;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.AppointmentStatusEnum;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.BranchGroup;
import com.raltarel.qp.stat.json.BranchGroupTypeEnum;
import com.raltarel.qp.stat.json.Resource;
import com.raltarel.qp.stat.json.Service;
import com.raltarel.qp.stat.json.SmallBranch;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CentralStatManagerUtil {
	
	private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();
 	
	/**
	 * Returns an empty string when host or port is missing, which callers treat as not configured.
	 * The resource parameter is appended as it is and defaults to "/stat/message/"; for example,
	 * host "h", port "80" and no resource give "h:80/stat/message/". No scheme is added.
	 */
	public static String getStatServerAddress(CentralSystemManager systemManager) {

		String host = systemManager.getSystemParameterValueForDefaultAgentProfile("stat.upload.address.host");
		String port = systemManager.getSystemParameterValueForDefaultAgentProfile("stat.upload.address.port");
		String statServerName = systemManager.getSystemParameterValueForDefaultAgentProfile("stat.upload.address.resource");

		if(StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
			return "";
		}

		return host + ":" + port + (StringUtils.isEmpty(statServerName) ? "/stat/message/" : statServerName);
	}
        
        public static Branch createStatBranch(Integer branchId, String branchName, String branchDescription, Double branchLatitude, Double branchLongitude, String address1, String address2, String address3, String address4, String address5, String addressPostcode, Integer branchGroupId, boolean delete){
        
        Branch statBranch = new Branch();
        // branchId is unboxed here, so it must not be null.
        long id = (long)branchId;
        statBranch.setId(id);
        statBranch.setName(branchName);
        
        // An empty or null description becomes a single space. The address lines below replace
        // only null, so an empty address1 stays empty while a null one becomes " ".
        if ( StringUtils.isEmpty(branchDescription) ) branchDescription = " ";
        
        statBranch.setDescription(branchDescription);
        
        
        // Missing coordinates default to 0.0 rather than staying unset.
        if( branchLongitude != null )
        {
        	statBranch.setLongitude(branchLongitude);
        }
        else
        {
        	statBranch.setLongitude(0.0);
        }

        if( branchLatitude != null )
        {
        	statBranch.setLatitude(branchLatitude);
        }
        else
        {
        	statBranch.setLatitude(0.0);
        }
        
        if (address1 != null) statBranch.setAddressLine1(address1);
        else statBranch.setAddressLine1(" ");
        if (address2 != null) statBranch.setAddressLine2(address2);
        else statBranch.setAddressLine2(" ");
        if (address3 != null) statBranch.setAddressLine3(address3);
        else statBranch.setAddressLine3(" ");
        if (address4 != null) statBranch.setAddressLine4(address4);
        else statBranch.setAddressLine4(" ");
        if (address5 != null) statBranch.setAddressLine5(address5);
        else statBranch.setAddressLine5(" ");
        if (addressPostcode != null) statBranch.setAddressPostCode(addressPostcode);
        else statBranch.setAddressPostCode(" ");

        statBranch.setDelete(delete);

        return statBranch;
        }
        
        /**
         * type must equal a BranchGroupTypeEnum constant name exactly, or valueOf throws. A null
         * parent gives a null parent id, and any other parent is widened to long.
         */
        public static BranchGroup createStatBranchGroup(Integer id, String name, Boolean delete, String type, Integer parent)
        {
            BranchGroup statBranchGroup = new BranchGroup();
            long idl = (long)id;
            statBranchGroup.setId(idl);
            statBranchGroup.setName(name);
            statBranchGroup.setDelete(delete);
            statBranchGroup.setType(BranchGroupTypeEnum.valueOf(type));
            if ( parent != null ){
                long pid = (long)parent;
                statBranchGroup.setParentId(pid);
            }
            else{
                statBranchGroup.setParentId(null);
            }
            return statBranchGroup;
        }
        
        /**
         * Every element must be a BranchHierarchyItemDto. The output follows the array order, with
         * one BranchGroup per element.
         */
        public static List<BranchGroup> createStatBranchHierarchy(Object[] parameter) {
        	
        	List<BranchGroup> branchHierarchy = new ArrayList<>();
        	
        	for (int i = 0; i < parameter.length; i++) {
        		BranchHierarchyItemDto branchHierarchyItem = (BranchHierarchyItemDto)parameter[i];
        		BranchGroup bg = createStatBranchGroup(branchHierarchyItem.getId(), branchHierarchyItem.getName(), branchHierarchyItem.getDelete(), branchHierarchyItem.getType(), branchHierarchyItem.getParentId());
        		branchHierarchy.add(bg);
        	}
        	
        	return branchHierarchy;
        }
        
        /**
         * Creates a Stat Appointment from the provided parameters.
         * A missing resource is replaced by a placeholder resource with id -1.
         * @return a Stat Appointment instance with the provided parameters.
         */
        public static Appointment createStatAppointment(Integer id,Integer branchId,String branchName,Integer resourceId,String resourceName,Integer[] serviceIds,String[] serviceNames,Long[] customers,String startTime,String endTime,String status){
        	
        	Appointment appointment = new Appointment();
        	// id and branchId are required, because calling longValue on null throws.
        	appointment.setId(id.longValue());
        	
        	SmallBranch branch = new SmallBranch();
        	branch.setId(branchId.longValue());
        	branch.setName(branchName);
        	appointment.setBranch(branch);
        	
        	Resource resource = new Resource();
        	if(resourceId != null){
            	resource.setId(resourceId.longValue());
            	resource.setName(resourceName);
        	}else{
            	resource.setId(-1L);
            	resource.setName("(Null resource)");
        	}
        	
        	appointment.setResource(resource);
        	
        	// i walks serviceNames alongside serviceIds, so serviceNames needs at least as many
        	// entries as serviceIds. With ids {4, 7} and names {"A", "B"}, service 4 is named A
        	// and service 7 is named B.
        	int i = 0;
        	for(Integer serviceId : serviceIds){
        		Service service = new Service();
            	service.setId(serviceId.longValue());
            	service.setName(serviceNames[i]);
            	appointment.getServices().add(service);
            	i++;
        	}
        	
        	// Only the first customer id is kept; an empty array leaves the customer unset.
        	if (customers.length > 0){
        		appointment.setCustomerId(customers[0]);
        	}
        	
                // Both times are parsed by TimeUtilV2 into its server date-time form and stored as
                // Date values.
                appointment.setStartTime(timeUtilV2.parseToServerDateTime(startTime).toDate());
            	appointment.setEndTime(timeUtilV2.parseToServerDateTime(endTime).toDate());
        	// status must match an AppointmentStatusEnum constant name exactly, or valueOf throws.
        	appointment.setStatus(AppointmentStatusEnum.valueOf(status));

        	return appointment;
        }
        

}
