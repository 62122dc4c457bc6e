/*
 * Serves the GWT RPC calls for the System branch profile screen by handing work to injected EJB
 * managers and converting between manager DTOs and client row objects. A read turns each
 * OperationProfileDto into a BranchProfileRowUI. A save sends only the editable scalar fields
 * back, and deletes and name lookups pass the id straight through. Most methods share one failure
 * pattern: a QException becomes a client exception through the static error mapper, and any other
 * exception is logged by its message and replaced with UnknownUiException.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.client.rpc.BranchProfileRpc;
import com.raltarel.q.system.server.mapper.BranchProfileErrorMapper;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;
import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.cfm.manager.BranchProfileManager;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "branchprofileService", urlPatterns = { "/System/branchprofiles" })
public class BranchProfileRpcServlet extends RemoteServiceServlet implements BranchProfileRpc {

	private static final Logger log = LoggerFactory.getLogger(BranchProfileRpcServlet.class);

	// The container sets this through the @EJB setter below, and the RPC methods expect it to be
	// injected before the first call.
	private BranchProfileManager branchProfileManager;

	private ServiceManager serviceManager;

	// Shared by every instance, this mapper turns a manager QException into the QGwtException the
	// client receives.
	private final static BranchProfileErrorMapper errorMapper = new BranchProfileErrorMapper();

	public BranchProfileRpcServlet() {
		super();
	}

	@Override
	public List<BranchProfileRowUI> getBranchProfiles() throws QGwtException {
		try {
			List<BranchProfileRowUI> transformedRows = new ArrayList<>();
			List<OperationProfileDto> result = branchProfileManager.getBranchProfiles();
			for (OperationProfileDto dto : result) {
				BranchProfileRowUI row = new BranchProfileRowUI();
				row.setId(dto.getId());
				row.setName(dto.getName());
				row.setDescription(dto.getDescription());
				// Each list field carries a snapshot and a total size, and both are copied into
				// the holder objects the row already owns rather than replacing those holders.
				row.getServices().setSnapshot(dto.getServices().getSnapshot());
				row.getServices().setTotalSize(dto.getServices().getTotalSize());
				row.getQueues().setSnapshot(dto.getQueues().getSnapshot());
				row.getQueues().setTotalSize(dto.getQueues().getTotalSize());
				row.getWorkProfiles().setSnapshot(dto.getWorkProfiles().getSnapshot());
				row.getWorkProfiles().setTotalSize(dto.getWorkProfiles().getTotalSize());
				// Units and branches are keyed by equipment profile id, so each equipment profile
				// id must have an entry in both dto.getUnits() and dto.getBranches(). A missing
				// entry ends in the generic catch, and the client gets UnknownUiException.
				for (EquipmentProfileDto equipmentDto : dto.getEquipmentProfiles()) {
					Integer epId = equipmentDto.getId();
					row.getEquipmentProfiles().add(new IdAndNameUI(epId, equipmentDto.getName()));
					ListSnapshotDto<String> units = dto.getUnits().get(epId);
					row.getUnitsByEquipmentProfile().put(epId,
							new ListSnapshotUI(units.getSnapshot(), units.getTotalSize()));
					ListSnapshotDto<String> branches = dto.getBranches().get(epId);
					row.getBranchesByEquipmentProfile().put(epId,
							new ListSnapshotUI(branches.getSnapshot(), branches.getTotalSize()));
				}
				transformedRows.add(row);
			}
			return transformedRows;
		} catch (QException error) {
			throw errorMapper.map(error);
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new UnknownUiException();
		}
	}

	@Override
	public void saveBranchProfile(BranchProfileRowUI branchProfile) throws QGwtException {
		try {
			// Only id, name and description are sent to the manager, so services, queues, work
			// profiles and equipment data on the incoming row are not copied.
			OperationProfileDto profileToSave = new OperationProfileDto();
			profileToSave.setId(branchProfile.getId());
			profileToSave.setName(branchProfile.getName());
			profileToSave.setDescription(branchProfile.getDescription());
			branchProfileManager.saveBranchProfile(profileToSave);
		} catch (QException error) {
			throw errorMapper.map(error);
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new UnknownUiException();
		}
	}

	@Override
	public void deleteBranchProfile(Integer id) throws QGwtException {
		try {
			branchProfileManager.deleteBranchProfile(id);
		} catch (QException error) {
			throw errorMapper.map(error);
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new UnknownUiException();
		}
	}

	@Override
	public Boolean checkIfServicesExistsInSystem() throws QGwtException {
		try {
			int result = serviceManager.getNumberOfServicesInSystem();
			// Any positive count means services exist, and zero gives false. Only QException is
			// mapped here, so other exceptions leave the method unconverted.
			return result > 0;

		} catch (QException e) {
			throw errorMapper.map(e);
		}
	}

	@Override
	public String getName(Integer id) throws QGwtException {
		try {
			return branchProfileManager.getName(id);
		} catch (QException error) {
			throw errorMapper.map(error);
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new UnknownUiException();
		}
	}

	@EJB
	public void setBranchProfileManager(BranchProfileManager branchProfileManager) {
		this.branchProfileManager = branchProfileManager;
	}

	@EJB
	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;

	}
}
