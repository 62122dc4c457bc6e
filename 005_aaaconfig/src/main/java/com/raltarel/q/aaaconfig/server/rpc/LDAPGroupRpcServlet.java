/*
 * Serves GWT RPC calls at /aaaconfig/ldap for LDAP group mappings, plus the roles, branches and
 * branch groups a mapping can point to. Each call forwards to the injected LdapGroupManager and
 * converts between client-side UI objects and DTOs in both directions. Saving takes the client's
 * full list, splits it into deletes and kept mappings, and rejects duplicates before anything is
 * stored. It then deletes, saves, and returns what the manager stored. Manager failures become
 * QGwtException keyed for the client, with the manager's error code where there is one.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.aaaconfig.client.rpc.LDAPGroupRpc;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SimpleLdapGroupMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name="ldapService", urlPatterns="/aaaconfig/ldap")
public class LDAPGroupRpcServlet extends RemoteServiceServlet implements LDAPGroupRpc {

	private final static long serialVersionUID = 8728590906085484843L;
	private static final Logger log = LoggerFactory.getLogger(LDAPGroupRpcServlet.class);

	/**
	 * Set by the container through setLDAPGroupManager; every RPC method dereferences it.
	 */
	private LdapGroupManager ldapGroupManager;
	
	private CentralSystemManager centralSystemManager;
	
	@Override
	public List<LDAPGroupUI> getLDAPGroups() throws QGwtException {
		try {
			// Copies the manager's result into a new list before converting it.
			List<SimpleLdapGroupMapping> groups = new ArrayList<>(ldapGroupManager.getLDAPGroupDtos());
			return transformGroupsToUi(groups);
		} catch (QException error) {
			// Manager failures keep their error code so the client can tell them apart; any other
			// exception, including one thrown during conversion, gets the general key with -1.
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public List<LDAPGroupUI> saveLDAPGroups(List<LDAPGroupUI> currentLDAPGroups) throws QGwtException {

		// A set, so repeated deleted rows collapse only as far as SimpleLdapGroupMapping's equals
		// and hashCode treat them as equal.
		Set<SimpleLdapGroupMapping> deletes = new HashSet<>();
		// Kept mappings keyed by name plus type name, so one name may map once per type.
		Map<String, SimpleLdapGroupMapping> mappings = new HashMap<>();

		for(LDAPGroupUI currentLDAPGroup : currentLDAPGroups) {
			String name = currentLDAPGroup.getName();
			Integer mappedId = currentLDAPGroup.getMappedId();
            com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType type;
            // Converts between the two enums by constant name; a missing constant or a null type
            // throws here, outside any try, so it escapes without the QGwtException wrapping.
            type = LdapGroupMappingType.valueOf(currentLDAPGroup.getType().name());
            SimpleLdapGroupMapping mappingDTO = new SimpleLdapGroupMapping(name, type, mappedId);

            // For example, name admins with type constant T gives the key admins:T.
            String key = currentLDAPGroup.getName() + ":" + currentLDAPGroup.getType().name();

            // Deleted rows skip the duplicate check, so deleting and re-adding the same name and
            // type in one call does not conflict.
            if(currentLDAPGroup.isDeleted()) {
                deletes.add(mappingDTO);
                continue;
            }

            // put returns the previous value; non-null means two kept rows share name and type,
            // rejected with code 1000 before anything is deleted or saved.
            SimpleLdapGroupMapping existing = mappings.put(key , mappingDTO);
            if(existing != null) {
                throw new QGwtException("error.duplicateMappingOfType", 1000, new String[]{name, type.name()});
            }
        }

		try {
			// Deletes run first in their own try; if they fail the save is skipped, and if the
			// later save fails this method does not restore what was deleted.
			ldapGroupManager.deleteLDAPGroups(new ArrayList<>(deletes));
		} catch (QException error) {
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		}

		try {
			// Returns the manager's result rather than the input, so the client sees the stored
			// state.
			List<SimpleLdapGroupMapping> groups = ldapGroupManager.saveLDAPGroups(new ArrayList<>(mappings.values()));
			return transformGroupsToUi(groups);
		} catch (QException error) {
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public List<IdAndNameUI> getRoles() throws QGwtException {
		try {
			List<RoleDTO> roles = ldapGroupManager.getRoles();
			return this.transformRolesToUi(roles);
		} catch (QException error) {
			log.error(error.getMessage());
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error.key", -1);
		}
	}

	@Override
	public List<IdAndNameUI> getBranches() throws QGwtException {
		try {
			List<IdAndNameDTO> branches = ldapGroupManager.getBranches();
			return transformToUi(branches);
		} catch (QException error) {
			// The QException path here rethrows without logging.
			throw new QGwtException("error.failedToFetch.branches", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.message.key", -1);
		}
	}

	@Override
	public List<IdAndNameUI> getBranchGroups() throws QGwtException {
		try {
			List<IdAndNameDTO> branchGroups = ldapGroupManager.getBranchGroups();
			return transformToUi(branchGroups);
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.branches", error.getErrorCode());
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.message.key", -1);
		}
	}

	@Override
	public boolean isLDAPEnabled() throws QGwtException {
		try {
            // Only QException is translated; any other exception propagates unchanged.
            return ldapGroupManager.isEnabled();
		} catch (QException error) {
			throw new QGwtException("error.failedToFetch.appParameters", error.getErrorCode());
		}
	}

	private List<SimpleLdapGroupMapping> transformGroupsToDto(List<LDAPGroupUI> currentLDAPGroups) {
		List<SimpleLdapGroupMapping> dtos = new ArrayList<>();
		for(LDAPGroupUI ui : currentLDAPGroups) {
			SimpleLdapGroupMapping group = new SimpleLdapGroupMapping(ui.getName(),
                    LdapGroupMappingType.valueOf(ui.getType().name()), ui.getMappedId());
			dtos.add(group);
		}
		return dtos;
	}

	/**
	 * Maps the stored type back by constant name; valueOf throws if LDAPMapType has no constant of
	 * that name.
	 */
	private List<LDAPGroupUI> transformGroupsToUi(List<SimpleLdapGroupMapping> groups) {
		List<LDAPGroupUI> uis = new ArrayList<>();
		for(SimpleLdapGroupMapping dto : groups) {
			LDAPGroupUI group = new LDAPGroupUI();
			group.setName(dto.getName());
			group.setMappedId(dto.getMappedId());
			String typeJpa = dto.getType().name();
			group.setType(LDAPGroupUI.LDAPMapType.valueOf(typeJpa));
			uis.add(group);
		}
		return uis;
	}

	protected List<IdAndNameUI> transformRolesToUi(List<RoleDTO> dtos) {
		List<IdAndNameUI> uis = new ArrayList<>();
		for(RoleDTO dto : dtos) {
			IdAndNameUI roleIdName = new IdAndNameUI();
			roleIdName.setId(dto.getId());
			roleIdName.setName(dto.getName());
			uis.add(roleIdName);
		}
		return uis;
	}

	protected List<IdAndNameUI> transformToUi(List<IdAndNameDTO> dtos) {
		List<IdAndNameUI> uis = new ArrayList<>();
		for(IdAndNameDTO dto : dtos) {
			IdAndNameUI idName = new IdAndNameUI();
			idName.setId(dto.getId());
			idName.setName(dto.getName());
			uis.add(idName);
		}
		return uis;
	}

	@EJB
	public void setLDAPGroupManager(LdapGroupManager ldapGroupManager) {
		this.ldapGroupManager = ldapGroupManager;
	}
	
	@EJB 
    public void setCentralSystemManager(CentralSystemManager centralSystemManager) {
    	this.centralSystemManager = centralSystemManager;
    }
}
