package com.raltarel.qp.core.domain.vm;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * This is a local EJB view. The save overloads differ: saving a SurfaceType declares no
 * QException, while saving a VerticalMessage or a Surface does.
 */
@Local
public interface VerticalMessageDao {

	public List<ServiceJpa> getAllServices();

	public ServiceJpa getServiceByName(String servicename);

	public SurfaceType save(SurfaceType type);

	public SurfaceType getSurfaceType(Long id) throws QException;

	public List<SurfaceType> findSurfaceTypesBySurfaceGroup(SurfaceGroup surfaceGroup) throws QException;

	public VerticalMessage save(VerticalMessage message) throws QException;

	public List<VerticalMessage> getAllVerticalMessages();

	public VerticalMessage getVerticalMessage(Integer id);

	/**
	 * This overload takes a branch id and a service id, while the two-argument findVerticalMessage
	 * takes a surface application id and a service id. Both ids are Long, so swapping them still
	 * compiles.
	 */
	public VerticalMessage findVerticalMessage(final Long branchId, final Long serviceId, final String unitId);

	public Surface save(Surface surfaceApplication) throws QException;

	public Surface getTouchScreenApplication(Integer id) throws QException;

	/**
	 * Returns a CFMEntityReferencesDTO rather than void, so callers can inspect what the deleted
	 * application was referenced by.
	 */
	public CFMEntityReferencesDTO deleteTouchScreenApplication(Integer id) throws QException;

	public Set<SurfaceGroup> getAllSurfaceGroups() throws QException;

	public void deleteVerticalMessageDataHolder(Long id);

	public List<Surface> getAllTouchScreenApplications() throws QException;

	public void deleteVerticalMessage(Integer id) throws QException;
	
	public Surface getSurfaceApplication(String name) throws QException;

	/**
	 * Retrieve all services mapped to a vertical message.
	 * 
	 * @param message The mapped message.
	 * @return A list of mapped services.
	 * @throws QException If a problem occurs.
	 */
	public List<ServiceJpa> findMappedServices(VerticalMessage message) throws QException;

	/**
	 * Retrieve a list of vertical messages.
	 * 
	 * @param tsaId A surface application id.
	 * @param serviceId A service id.
	 * @return A list containing VerticalMessage objects.
	 */
	public List<VerticalMessage> findVerticalMessage(final Long tsaId, final Long serviceId) throws QException;
	
	public VerticalMessage getVerticalMessageByName(String name) throws QException;

	public List<Surface> findSurfaceApplicationsForBranchType(Long branchTypeId, SurfaceGroup surfaceGroup);

	public List<VerticalMessage> getVerticalMessagesWithImage(String imageName);

	public List<Surface> findTouchScreenApplicationsByDeviceTypeCode(Integer deviceTypeCode) throws QException;
	
	List<Surface> getSurfaceApplications(Integer branchProfileId);
	
	public void saveWidgetAttribute(String surfaceApplicationName, String widgetComponentId, WidgetAdapter widgetAdapter) throws QException;

	public List<VerticalMessage> findVerticalMessages(List<Integer> serviceIdList,
			Calendar now) throws QException;

	public List<ServiceMapping> findJourneySchedules(
			List<Integer> journeyIdList, Calendar now) throws QException;
	
	public List<ServiceJpa> findActiveServiceByJourney(final Integer journeyId, Calendar filterCalendar) throws QException;
	
	public ServiceMapping getJourneySchedule(final Integer journeyScheduleId) throws QException;

	public boolean isImageUsedBySurfaceApplication(String path) throws QException;

	/**
	 * Returns a reference description rather than a boolean, despite the "is" prefix.
	 */
	public CFMEntityReferencesDTO isReferenced(Integer id) throws QException;

	public VerticalMessage findByName(String name) throws QException;

	public VerticalMessage update(VerticalMessage vm) throws QException;

	/**
	 * Takes a primitive int, so a null device value cannot be passed.
	 */
	public SurfaceType findSurfaceTypeByAllowedDevice(int allowedDevice) throws QException;
	
	public void updateModifyTimeForSchedules(Integer id) throws QException;
	

}
