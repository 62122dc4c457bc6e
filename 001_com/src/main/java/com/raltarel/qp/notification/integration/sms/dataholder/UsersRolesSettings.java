/*
 * Keeps static, process-wide caches of users and roles, plus a map from branch and role name to
 * the users holding that role, all filled from UserRoleClient. loadUsersRoles first refreshes the
 * user and role caches and then builds the branch-role map from them. The order matters because
 * the map step looks users up in orderedUsers and walks allRoles. The lookups findUserRole,
 * getUser and getUsers read whatever the latest loads left in place.
 */
package com.raltarel.qp.notification.integration.sms.dataholder;

import com.raltarel.qp.notification.client.connectors.rest.UserRoleClient;
import com.raltarel.qp.notification.integration.sms.domain.Role;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRole;
import com.raltarel.qp.notification.integration.sms.domain.UserRoles;
import com.raltarel.qp.notification.integration.sms.domain.UsersPerBranch;
import com.raltarel.qp.notification.integration.sms.domain.UsersPerRole;
import com.sun.jersey.api.client.ClientHandlerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 This class holds all the users and roles assigned to the users in a way so lookup of users per branch and role is fast and easy to handle. 
 */
@ApplicationScoped
public final class UsersRolesSettings {
    private static final Logger log = LoggerFactory.getLogger(UsersRolesSettings.class);
    
    /**
     * Public, mutable and shared across threads. loadRolesAndUsers replaces allRoles and allUsers
     * by reassignment, while it fills the two ordered maps in place, keyed by id.
     */
    public static List<Role>    allRoles            = new ArrayList<Role>();
    public static Map<String, UserRoles> allUserRoles = new ConcurrentHashMap<String, UserRoles>();
    /**
     * Null until the first loadRolesAndUsers call assigns it, so before then getUsers returns null
     * and getUser throws NullPointerException.
     */
    public static List<User>             allUsers;
    /**
     * Entries are added or overwritten by id on each load but never removed here, so a user or
     * role the client no longer returns stays in these maps.
     */
    public static  ConcurrentHashMap<Integer, User> orderedUsers = new ConcurrentHashMap<Integer, User>();
    public static ConcurrentHashMap<Integer, Role> orderedRoles = new ConcurrentHashMap<Integer, Role>();

    public static boolean loadUsersRoles(int[] branches) {        
        // Both calls run before their results are combined, so the map is rebuilt from the
        // existing caches even when the user or role fetch failed.
        boolean loadedUsersAndRoles = loadRolesAndUsers();
        boolean loadedUserRoles = loadUserRolesMapForBranches(branches);        
        return (loadedUsersAndRoles && loadedUserRoles);
    }
    
    /**
     * Fetches users, then roles, and indexes both by id. Any exception, including
     * ClientHandlerException from the REST client, is logged and gives false. A field already
     * reassigned before the failure keeps its new value; for example, allUsers is updated even if
     * getRoles then throws.
     */
    @SuppressWarnings("unused")
	public static boolean loadRolesAndUsers() {
        try {   
            allUsers = UserRoleClient.getUsers();
            allRoles = UserRoleClient.getRoles();

            if (log.isDebugEnabled()) {
                for (int i = 0; i < allUsers.size(); i++) {
                    log.debug(allUsers.get(i).toString());
                }
                log.debug("Roles:" + Arrays.toString(allRoles.toArray()));
            }

            if (allUsers == null) {
                log.error("Could not read users from Orchestra.");
                return false;
            }
            if (allRoles == null) {
                log.error("Could not read roles from Orchestra.");
                return false;
            }

            for (User user : allUsers) {
                orderedUsers.put(user.getId(), user);
            }
            
            for(Role role : allRoles){
            	// Role ids are Long values keyed by their int value, matching how orderedUsers is
            	// keyed by user id.
            	orderedRoles.put(role.getId().intValue(), role);
            }            
        } catch (ClientHandlerException ex) {
            log.error(ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }      
        
        return true;
    }
 
    public static boolean loadUserRolesMapForBranches(int[] branches) {        
        // The map is filled aside and replaced only when this method succeeds. findUserRole sees
        // the previous map until then, and a failure leaves the previous map in place.
        Map<String, UserRoles> newUserRoles = new ConcurrentHashMap<String, UserRoles>();
        if (log.isDebugEnabled()) {
            log.debug("Branches to load userroles : " + Arrays.toString(branches));
        }

        try {   
            // Two-level grouping built across all requested branches: role id maps to a
            // UsersPerBranch, which in turn groups users by branch id.
            UsersPerRole usersPerRole = new UsersPerRole();
            
        	for (int i=0; i<branches.length; i++) {
        	    List<UserRole> userRoles = UserRoleClient.getUserRoles(branches[i]);
                if (log.isDebugEnabled()) {
                	log.debug("Retrieving user roles for branch : " + branches[i]);
                	if (userRoles == null) {
                		log.error("Could not read user role relationships for branch "+branches[i]+" from Orchestra.");
                		return false;
                	}
                	log.debug("User Roles for branch id :" + branches[i]);
                }
                List<String> message = new ArrayList<String>();
                for(int usrRoleCounter = 0; usrRoleCounter < userRoles.size(); usrRoleCounter++){
                    message.add(userRoles.get(usrRoleCounter).getLogString());
                }
                log.debug(Arrays.toString(message.toArray()));

                for (UserRole userRole : userRoles) {
                    Long branchId = userRole.getBranchId();
                    Long roleId = userRole.getRoleId();
                    Long userId = userRole.getUserId();
                    // Depends on loadRolesAndUsers having filled orderedUsers. An id that was not
                    // loaded yields a null user, which is still passed on below.
                    User user = orderedUsers.get(userId.intValue());
                
                    // The same UsersPerBranch is fetched, extended and put back, so assignments of
                    // one role across several branches build up in one object.
                    UsersPerBranch usersPerBranch = usersPerRole.getUsersForRolePerBranch(roleId);
                    if (usersPerBranch == null) {
                        usersPerBranch = new UsersPerBranch();
                    }
                    
                    usersPerBranch.addUserPerBranch(branchId, user);
                    usersPerRole.addUsersPerBranch(roleId, usersPerBranch);                	  
                }
        	}
        	
        	// Only roles in allRoles produce entries, and only for requested branches that have at
        	// least one user. A role with no users in a branch gets no key, so findUserRole
        	// returns null for it.
        	for (Role role : allRoles) {
        		UsersPerBranch usersPerBranch = usersPerRole.getUsersForRolePerBranch(role.getId().longValue());
        		
        		if (usersPerBranch != null) {
	        		for (int i=0; i<branches.length; i++) {
	        			// The branch is boxed as a Long because the grouping was keyed by the Long
	        			// branch ids from UserRole, and an Integer key would not equal them.
	        			List<User> usersPerRolePerBranch = usersPerBranch.getUsersForBranch(new Long(branches[i]));
	        
	                	if (usersPerRolePerBranch != null && usersPerRolePerBranch.size() > 0) { 
	                		// Key format shared with findUserRole; for example, branch 12 and role
	                		// name Manager give "12:Manager".
	                		String branchRoleId = String.format("%d:%s", branches[i], role.getName());
	                		
	                		UserRoles userRoles2 = new UserRoles(branches[i], role.getId().intValue(),
	                				role.getName(), usersPerRolePerBranch);
	                		newUserRoles.put(branchRoleId, userRoles2);
	                	}
	        		}
        		}
        	}
        	allUserRoles = newUserRoles;
        } catch (ClientHandlerException ex) {
            log.error(ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }      
        
        return true;
    }
    
    /**
     * Builds the same key as the map, and role names match case-sensitively. A null branchId
     * formats as "null:Manager", which matches no entry, so the result is null.
     */
    public static UserRoles findUserRole(Integer branchId, String roleName) {
		String branchRoleId = String.format("%d:%s", branchId, roleName);

		UserRoles role = null;
		if (allUserRoles.containsKey(branchRoleId)) {
			role = allUserRoles.get(branchRoleId);
		}

		return role;
	}
            
    public static List<User> getUsers() {
		return allUsers;
	}
    
    /**
     * Linear scan that compares lower-cased names, so "Admin" matches "admin". The first match
     * wins, and null is returned when nothing matches. A null userName throws
     * NullPointerException.
     */
    public static User getUser(String userName) {
		for (User user : allUsers) {
			if (user.getUserName().toLowerCase().equals(userName.toLowerCase())) {
				return user;
			}
		}
		return null;
	}
}
