/*
 * Converts users, tiny users, roles, languages and the nested branch-group tree between the
 * user-management DTOs and the GWT UI domain objects, in both directions. The branch tree is
 * mapped recursively. On the way to the UI each branch and subgroup gets a parent link, which
 * client code uses to clear ancestor selections. On the way back only ids, names and selected
 * flags are kept. The only conversion that can fail is the pin code, which must parse as an int.
 */
package com.raltarel.q.aaaconfig.server;

import com.raltarel.q.aaaconfig.server.rpc.UserRpcServlet;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.TinyUserUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchUI;
import com.raltarel.q.aaaconfig.shared.domain.UserDataUI;
import com.raltarel.q.aaaconfig.shared.domain.UserLanguageUI;
import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.TinyUserDTO;
import com.raltarel.qp.usermgmt.api.UserBranchDTO;
import com.raltarel.qp.usermgmt.api.UserBranchGroupDTO;
import com.raltarel.qp.usermgmt.api.UserDTO;
import com.raltarel.qp.usermgmt.api.UserDataDTO;
import com.raltarel.qp.usermgmt.api.UserLanguageDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMapper {

	/**
	 * Entries are logged under the RPC servlet's logger name, not this class's.
	 */
	private static final Logger log = LoggerFactory.getLogger(UserRpcServlet.class);

	public List<TinyUserUI> transformListTinyUserDtoToUi(List<TinyUserDTO> dtos) {
		List<TinyUserUI> uis = new ArrayList<TinyUserUI>();
		for (TinyUserDTO dto : dtos) {
			uis.add(transformTinyUserDtoToUi(dto));
		}
		return uis;
	}

	private TinyUserUI transformTinyUserDtoToUi(TinyUserDTO dto) {
		TinyUserUI ui = new TinyUserUI();
		ui.setUsername(dto.getUsername());
		ui.setFirstName(dto.getFirstName());
		ui.setLastName(dto.getLastName());
		ui.setAccountStatus(dto.getAccountStatus());
		ui.setLanguageDescription(dto.getLanguageDescription());
		// The role and branch names are copied into new ArrayLists, so the UI object does not
		// share the DTO's lists.
		ui.setRoles(new ArrayList<String>(dto.getRoles()));
		ui.setBranches(new ArrayList<String>(dto.getBranches()));
		return ui;
	}

	public UserUI dtoToUi(UserDTO dto) {
		UserUI ui = new UserUI();
		ui.setId(dto.getId());
		ui.setUsername(dto.getUsername());
		ui.setPassword(dto.getPassword());
		ui.setFirstName(dto.getFirstName());
		ui.setLastName(dto.getLastName());
		ui.setImageUrl(dto.getImageUrl());
		ui.setRoles(transformRoleListDtoToUi(dto.getRoles()));
		ui.setLanguage(dtoToUi(dto.getLanguage()));
		// The numeric pin becomes text only when one is present; otherwise the UI pin stays unset.
		if (dto.getPinCode() != null) {
			ui.setPinCode(Integer.toString(dto.getPinCode()));
		}
		// Any status other than ACTIVE maps to inactive.
		ui.setActive(dto.getStatus() == UserUtil.UserStatus.ACTIVE);

		for (UserDataDTO userData : dto.getUserData()) {
			UserDataUI userDataUI = new UserDataUI();
			userDataUI.setKey(userData.getKey());
			userDataUI.setValue(userData.getValue());
			ui.getUserData().add(userDataUI);
		}

		// If the user has no branch tree, the UI branches are left unset.
		if (dto.getBranches() != null) {
			ui.setBranches(transformBranchGroupDtoToUi(dto.getBranches()));
		}
		return ui;
	}

	/**
	 * Grouping units are always copied. A DTO with a null id gives a group that holds only those
	 * units and has no name, flags, branches or subgroups.
	 */
	public UserBranchGroupUI transformBranchGroupDtoToUi(UserBranchGroupDTO branchGroupDto) {

		UserBranchGroupUI branchGroupUI = new UserBranchGroupUI();
		branchGroupUI.setGroupingUnits(branchGroupDto.getGroupingUnits());
		if (branchGroupDto.getId() != null) {
			branchGroupUI.setId(branchGroupDto.getId());
			branchGroupUI.setName(branchGroupDto.getName());
			branchGroupUI.setSelected(branchGroupDto.getSelected());
			branchGroupUI.setEnabled(branchGroupDto.getEnabled());
			if (branchGroupDto.getBranches() != null) {
				List<UserBranchUI> branchUIs = new ArrayList<UserBranchUI>();
				for (UserBranchDTO branchDto : branchGroupDto.getBranches()) {
					UserBranchUI branchUI = new UserBranchUI();
					branchUI.setId(branchDto.getId());
					branchUI.setName(branchDto.getName());
					branchUI.setSelected(branchDto.getSelected());
					branchUI.setEnabled(branchDto.getEnabled());
					// The back-reference lets client code walk from a branch up to its group and
					// clear ancestor selections.
					branchUI.setParent(branchGroupUI);
					branchUIs.add(branchUI);
				}
				branchGroupUI.setBranches(branchUIs);
			}
			if (branchGroupDto.getSubGroups() != null) {
				List<UserBranchGroupUI> subGroupUIs = new ArrayList<UserBranchGroupUI>();
				for (UserBranchGroupDTO subGroupDTO : branchGroupDto.getSubGroups()) {
					// Recursion handles any depth; each child is linked to its parent after it has
					// been built.
					UserBranchGroupUI subGroupUI = transformBranchGroupDtoToUi(subGroupDTO);
					subGroupUI.setParent(branchGroupUI);
					subGroupUIs.add(subGroupUI);
				}
				branchGroupUI.setSubGroups(subGroupUIs);
			}
		}
		return branchGroupUI;
	}

	private List<RoleUI> transformRoleListDtoToUi(List<RoleDTO> roleDtos) {
		List<RoleUI> roleUIs = new ArrayList<RoleUI>();
		// A null role list gives an empty list, not null.
		if (roleDtos != null) {
			for (RoleDTO role : roleDtos) {
				RoleUI roleUI = new RoleUI();
				roleUI.setId(role.getId());
				roleUI.setName(role.getName());
				roleUI.setDescription(role.getDescription());
				roleUIs.add(roleUI);
			}
		}
		// Sorted by RoleUI's natural order so roles appear in a fixed sequence.
		Collections.sort(roleUIs);
		return roleUIs;
	}

	public UserDTO uiToDto(UserUI ui) throws QException {
		UserDTO dto = new UserDTO();
		dto.setId(ui.getId());
		dto.setUsername(ui.getUsername());
		dto.setFirstName(ui.getFirstName());
		dto.setLastName(ui.getLastName());
		dto.setPassword(ui.getPassword());
		dto.setImageUrl(ui.getImageUrl());
		dto.setRoles(transformRoleListUiToDto(ui.getRoles()));
		dto.setLanguage(uiToDto(ui.getLanguage()));
		// The boolean active flag maps to exactly two statuses, ACTIVE or INACTIVE.
		if (ui.getActive()) {
			dto.setStatus(UserUtil.UserStatus.ACTIVE);
		} else {
			dto.setStatus(UserUtil.UserStatus.INACTIVE);
		}
		// A null or empty pin leaves the DTO pin unset. A value such as "12a", or one beyond the
		// int range, makes parseInt throw, and that becomes QException E5000 with the key
		// "logincodeformat".
		if (!StringUtils.isEmpty(ui.getPinCode())) {
			try {
				dto.setPinCode(Integer.parseInt(ui.getPinCode()));
			} catch (Exception e) {
				log.info("Login code is not an integer");
				throw new QException(QExceptionCode.E5000, new String[]{"logincodeformat"});
			}
		}

		// Accessible Branches
		dto.setBranches(transformBranchGroupUiToDto(ui.getBranches()));

		List<UserDataDTO> userDataDTOList = new ArrayList<UserDataDTO>();
		// Null user data gives an empty list, so the DTO always holds a list.
		if (ui.getUserData() != null) {
			for (UserDataUI userData : ui.getUserData()) {
				UserDataDTO userDataDTO = new UserDataDTO();
				userDataDTO.setKey(userData.getKey());
				userDataDTO.setValue(userData.getValue());
				userDataDTOList.add(userDataDTO);
			}
		}

		dto.setUserData(userDataDTOList);

		return dto;
	}

	/**
	 * Only id, name and selected are copied back; enabled flags, grouping units and parent links
	 * are not carried into the DTO.
	 */
	private UserBranchGroupDTO transformBranchGroupUiToDto(UserBranchGroupUI branchGroupUI) {
		UserBranchGroupDTO branchGroupDTO = null;
		if (branchGroupUI != null) {
			branchGroupDTO = new UserBranchGroupDTO();
			branchGroupDTO.setId(branchGroupUI.getId());
			branchGroupDTO.setName(branchGroupUI.getName());
			branchGroupDTO.setSelected(branchGroupUI.getSelected());
			if (branchGroupUI.getBranches() != null) {
				List<UserBranchDTO> branchDTOs = new ArrayList<UserBranchDTO>();
				for (UserBranchUI branchUI : branchGroupUI.getBranches()) {
					UserBranchDTO branchDTO = new UserBranchDTO();
					branchDTO.setId(branchUI.getId());
					branchDTO.setName(branchUI.getName());
					branchDTO.setSelected(branchUI.getSelected());
					branchDTOs.add(branchDTO);
				}
				branchGroupDTO.setBranches(branchDTOs);
			}
			if (branchGroupUI.getSubGroups() != null) {
				List<UserBranchGroupDTO> subGroupDTOs = new ArrayList<UserBranchGroupDTO>();
				for (UserBranchGroupUI subGroupUI : branchGroupUI.getSubGroups()) {
					UserBranchGroupDTO subGroup = transformBranchGroupUiToDto(subGroupUI);
					subGroupDTOs.add(subGroup);
				}
				branchGroupDTO.setSubGroups(subGroupDTOs);
			}
		}
		return branchGroupDTO;
	}

	/**
	 * Unlike the DTO-to-UI direction, this does not check for a null list and does not sort.
	 */
	private List<RoleDTO> transformRoleListUiToDto(List<RoleUI> roleUis) {
		List<RoleDTO> roleDtos = new ArrayList<RoleDTO>();
		for (RoleUI roleUI : roleUis) {
			RoleDTO roleDto = new RoleDTO();
			roleDto.setId(roleUI.getId());
			roleDto.setName(roleUI.getName());
			roleDto.setDescription(roleUI.getDescription());
			roleDtos.add(roleDto);
		}
		return roleDtos;
	}

	/**
	 * Null in gives null out; the inverse uiToDto below follows the same rule.
	 */
	public UserLanguageUI dtoToUi(UserLanguageDTO dto) {
		UserLanguageUI langUi = null;
		if (dto != null) {
			langUi = new UserLanguageUI();
			langUi.setId(dto.getId());
			langUi.setLocaleCode(dto.getLocaleCode());
			langUi.setLanguageDescription(dto.getLanguageDescription());
			langUi.setIsRtl(dto.isRtl());
		}
		return langUi;
	}

	public UserLanguageDTO uiToDto(UserLanguageUI ui) {
		UserLanguageDTO langDto = null;
		if (ui != null) {
			langDto = new UserLanguageDTO();
			langDto.setId(ui.getId());
			langDto.setLocaleCode(ui.getLocaleCode());
			langDto.setLanguageDescription(ui.getLanguageDescription());
			langDto.setIsRtl(ui.isRtl());
		}
		return langDto;
	}

	/**
	 * A null list gives an empty list; a null element stays a null entry, because the
	 * single-language overload returns null for it.
	 */
	public List<UserLanguageUI> dtoToUi(List<UserLanguageDTO> languageDtos) {
		List<UserLanguageUI> languageUis = new ArrayList<UserLanguageUI>();
		if(languageDtos != null){
			for (UserLanguageDTO dto : languageDtos) {
				languageUis.add(dtoToUi(dto));
			}
		}
		return languageUis;
	}
}
