/*
 * Stateless JPA data-access bean over the qp_central persistence unit for vertical messages, their
 * ServiceMapping schedules and data holders, surfaces and surface types, widget attributes and
 * services; the schedule methods call a vertical message id a journey id. Most reads run one JPQL
 * query and, before returning, call size() on lazy collections so callers outside the persistence
 * context can still read them. Writes go through persist or merge and usually flush at once, so
 * database errors are thrown inside the method and wrapped as QException. Deletions remove child
 * rows before their parent, and a surface is deleted only when isReferenced finds nothing pointing
 * at it. Every query uses the entity manager set through setEntityManager.
 */
package com.raltarel.qp.core.domain.vm;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TSAWidgetAttribute;
import com.raltarel.qp.core.widget.connector.WidgetAttribute;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container-managed stateless bean; methods without a TransactionAttribute run with the EJB
 * default REQUIRED, joining the caller's transaction or starting one.
 */
@Stateless
public class VerticalMessageJpaDao implements VerticalMessageDao
{
	
	/**
	 * The four injected DAOs are used only by isReferenced to find what still points at a surface.
	 */
	@EJB
	private SurfaceCentralDao surfaceCentralDao;
	
	@EJB
	private GlobalUnitDao globalUnitDao;
	
	@EJB
	private ProfileUnitDao profileUnitDao;
	 
	@EJB
	private BranchUnitDao branchUnitDao;
	
	/**
	 * Cached JPQL text for the active-and-future schedule query; null until
	 * getActiveAndFutureScheduleIdsSql first builds it, then shared by every bean instance because
	 * it is static.
	 */
	private static String ACTIVE_AND_FUTURE_SCHEDULES;
	
    /**
     * Set by setEntityManager; every method here depends on it.
     */
    private EntityManager em;
    private static final Logger log = LoggerFactory.getLogger(VerticalMessageJpaDao.class);
	
	@Override
	 public List<ServiceJpa> getAllServices() 
	{
        // No ORDER BY, so the order of the returned services is not fixed.
        return em.createQuery("select x from ServiceJpa x").getResultList();
	}      
	
	@Override
	public Set<SurfaceGroup> getAllSurfaceGroups() throws QException{
        // Anonymous LinkedHashSet subclass filled by an instance initializer; insertion order is
        // kept, so callers always see TOUCH, MEDIA, POSITIONAL, TICKET in that order. A new set is
        // built on each call.
        Set<SurfaceGroup> surfaceGroups = new LinkedHashSet<SurfaceGroup>() {
			{
				add(SurfaceGroup.TOUCH);
				add(SurfaceGroup.MEDIA);
				add(SurfaceGroup.POSITIONAL);
				add(SurfaceGroup.TICKET);
			}
		};
		return surfaceGroups;
	}
	
	@Override
	public List<SurfaceType> findSurfaceTypesBySurfaceGroup(SurfaceGroup surfaceGroup) throws QException{
		// Results are sorted by allowedDevice so types for the same device sit together.
		final String ql = "SELECT st FROM SurfaceType st WHERE st.allowedSurfaceGroup = :surfaceGroup ORDER BY st.allowedDevice";
        Query query = em.createQuery(ql);
        query.setParameter("surfaceGroup", surfaceGroup);
        final List<SurfaceType> surfaceTypes = query.getResultList();
        for (final SurfaceType surfaceType : surfaceTypes) {
            surfaceType.getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        }
        return surfaceTypes;
	}
	
	@Override
	public VerticalMessage getVerticalMessage(Integer id)
    {
        // getSingleResult throws NoResultException when no message has this id; the exception is
        // not wrapped here.
        VerticalMessage vm = (VerticalMessage)em.createQuery("select x from VerticalMessage x where x.id=:id").setParameter("id", id).getSingleResult();
        // Both collections are touched while the entity is still managed so they are loaded before
        // the transaction ends.
        vm.getVerticalMessageDataHolders().size(); //Needed to avoid lazy loading exception
        vm.getServiceMappings().size(); //Needed to avoid lazy loading exception
        return vm;
    }
	
	@Override
	public SurfaceType getSurfaceType(Long id) throws QException
	{
	    final Query query = em.createQuery("SELECT st FROM SurfaceType st where st.id=:id");
        query.setParameter("id", id);
        // A missing id throws NoResultException unwrapped, unlike getSurfaceApplication which
        // converts failures to QException.
        final SurfaceType surfaceType = (SurfaceType) query.getSingleResult();
        surfaceType.getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        return surfaceType;
	}
	
	@Override
	public Surface getTouchScreenApplication(final Integer id) throws QException{
		final Query q = em.createQuery("SELECT tsa FROM Surface tsa WHERE tsa.id = :id");
        q.setParameter("id", id);
        final Surface tsa = (Surface) q.getSingleResult();
       
        // Navigating through getSurfaceType loads both the type and its allowed components in one
        // chain.
        tsa.getSurfaceType().getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        tsa.getSurfaceType(); // Force fetch to avoid LazyInitializationException in Presentation layer
        return tsa;
	}
	@Override
	public CFMEntityReferencesDTO deleteTouchScreenApplication(final Integer id) throws QException{
		// Deletion happens only when no equipment, branch, global unit, playlist or service refers
		// to the surface; otherwise nothing is removed and the filled DTO is returned so the
		// caller can show what blocks it.
		CFMEntityReferencesDTO references = isReferenced(id);
		if (references.isEmpty()){
			Surface tsa = getTouchScreenApplication(id);
			List<VerticalMessageDataHolder> dataHolders = tsa.getVerticalMessageDataHolders();
			Iterator<VerticalMessageDataHolder> holderIter = dataHolders.iterator();
			// Data holders are removed one by one before the surface so no holder row is left
			// pointing at a deleted surface.
			while (holderIter.hasNext()){
				VerticalMessageDataHolder dataHolder = holderIter.next();
				em.remove(dataHolder);
			}
			em.remove(tsa);
		} 
		return references;
		
	}
	
	
	@Override
	public Surface getSurfaceApplication(final String name) throws QException
	{
		try 
		{
			final Query q = em.createQuery("SELECT tsa FROM Surface tsa WHERE tsa.name = :name");
			q.setParameter("name", name);
			final Surface tsa = (Surface) q.getSingleResult();
			tsa.getSurfaceType().getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
			tsa.getSurfaceType(); // Force fetch to avoid LazyInitializationException in Presentation layer
			return tsa;
        }
		catch (RuntimeException e)
        {
            // Any runtime failure, including no match or several surfaces with the same name,
            // becomes a QException carrying the Surface class name.
            throw QExceptionUtil.createQException(e, new String[]
            { Surface.class.toString() });
        }
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public VerticalMessage save(VerticalMessage verticalMessage) throws QException 
	{
		// The modify time is stamped on the passed object before merge, so the returned managed
		// copy carries it too.
		verticalMessage.setModifyTime(new Date());
		// merge returns a different managed instance; callers must use the return value, not the
		// argument, for further changes.
		return em.merge(verticalMessage);
	}
	
	
	@Override
	public VerticalMessage update(VerticalMessage vm) throws QException
    {
        try
        {
            vm = em.merge( vm );
            // Flushing inside the try makes constraint or version errors surface here, where they
            // are logged at trace level and wrapped, instead of at commit time.
            em.flush();
            return vm;
        }
        catch ( final RuntimeException rte )
        {
            if ( log.isTraceEnabled() )
            {
                log.trace("Error updating entity: ", rte );
            }
            throw QExceptionUtil.createQException(rte);
        }
    }
	
	@Override
	public SurfaceType findSurfaceTypeByAllowedDevice(final int allowedDeviceCode) throws QException{
		 final String q = "SELECT st FROM SurfaceType st WHERE st.allowedDevice = :allowedDevice";
	     TypedQuery<SurfaceType> query = em.createQuery(q, SurfaceType.class);
	     query.setParameter("allowedDevice", allowedDeviceCode);
	     
	     SurfaceType surfaceType;
	     try {
	    	 // A NonUniqueResultException, when several types share the device code, falls into
	    	 // the RuntimeException branch and is wrapped; only the no-row case yields null.
	    	 surfaceType = query.getSingleResult();
	     } catch (final NoResultException nre) {
	         surfaceType = null;
	     }  catch (final RuntimeException e) {
	         throw QExceptionUtil.createQException(e);
	     }
	        
	     return surfaceType;
	}
	
	@Override
	public Surface save(Surface surface) throws QException{
		// A null id marks a new surface: persist makes the passed instance managed, while merge
		// for an existing one returns a separate managed copy, which is why the local variable is
		// reassigned.
		if (surface.getId() == null) {
			em.persist(surface);
		} else {
			surface = em.merge(surface);
		}
		// The flush assigns generated ids and raises database errors before the method returns.
		em.flush();
		return surface;
	}
	
	@Override
	public SurfaceType save(SurfaceType surfaceType){
		// Same persist-or-merge rule as save(Surface): null id means insert, otherwise the merged
		// copy is returned.
		if (surfaceType.getId() == null) {
			em.persist(surfaceType);
		} else {
			surfaceType = em.merge(surfaceType);
		}
		em.flush();
		return surfaceType;
	}
	
	@Override
	public VerticalMessage findVerticalMessage(Long branchId, Long serviceId, String unitId)
	{
	    // The left join on serviceMappings is filtered by a service id in the WHERE clause, so
	    // only messages with a mapping to that service match; getSingleResult throws if none or
	    // several match.
	    return (VerticalMessage)em.createQuery("select x from VerticalMessage x left join x.serviceMappings sm where x.branchGroup.id=:branchId AND sm.service.id=:serviceId")
	            .setParameter("branchId", branchId)
	            .setParameter("serviceId", serviceId)
	            .getSingleResult();
	}

	@Override
	public List<VerticalMessage> findVerticalMessage(Long tsaId, Long serviceId) throws QException {
		try {

			// Inner joins mean a message is returned only if it has both a mapping to the service
			// and a data holder on the given surface; a message matching through several holders
			// can appear more than once.
			Query query = em
					.createQuery("SELECT vm FROM VerticalMessage vm JOIN vm.serviceMappings s JOIN vm.verticalMessageDataHolders dh JOIN dh.touchScreenApplication tsa WHERE s.service.id = :serviceId AND tsa.id = :tsaId");

			query.setParameter("serviceId", serviceId);
			query.setParameter("tsaId", tsaId);

			List<VerticalMessage> vmList = (List<VerticalMessage>) query.getResultList();

			return vmList;
		} catch (Exception e) {
			// Every failure, checked or not, is replaced by an E2050 QException whose second
			// argument records the surface and service ids searched.
			throw new QException(QExceptionCode.E2050, new String[] { VerticalMessage.class.toString(), "{touchScreenApplicationId:" + tsaId + ",serviceId:" + serviceId });
		}
	}
	
	@Override
	public List<VerticalMessage> findVerticalMessages(List<Integer> serviceIdList, Calendar now) throws QException
    {
        List<VerticalMessage> vmList = new ArrayList<>();
        
        // A null or empty id list returns an empty list without running a query, so the IN clause
        // always receives at least one value.
        if (null != serviceIdList && !serviceIdList.isEmpty()) 
        {
        	try
        	{
                // A schedule counts when it ends at or after now or has no end date; a mapping
                // whose endDate equals now is still included because of >=.
                final String queryString = "SELECT sm.verticalMessage FROM ServiceMapping sm WHERE sm.service.id IN (:serviceIdList) AND (sm.endDate >= :now OR sm.endDate IS NULL)";
                final TypedQuery<VerticalMessage> query = em.createQuery(queryString, VerticalMessage.class);
                query.setParameter("serviceIdList", serviceIdList);
                query.setParameter("now", now);
                
                vmList = query.getResultList();
			} catch (RuntimeException e) {
				throw QExceptionUtil.createQException(e);
			}
        }
        return vmList;        
    }
	
	@Override
	public List<ServiceJpa> findActiveServiceByJourney(Integer journeyId, Calendar now) throws QException 
	{
		try
        {
            // Same date rule as findVerticalMessages: services with a mapping to this journey that
            // has not yet ended or is open-ended.
            final String queryString = "SELECT sm.service FROM ServiceMapping sm WHERE sm.verticalMessage.id = :journeyId  AND (sm.endDate >= :now OR sm.endDate IS NULL)";
            final TypedQuery<ServiceJpa> query = em.createQuery(queryString, ServiceJpa.class);
            query.setParameter("journeyId", journeyId);
            query.setParameter("now", now);     
            
            return query.getResultList();
        }
        catch (final RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
	}

	@Override
	public List<VerticalMessage> getAllVerticalMessages() {
		// Sorted by name; the loop then loads both collections of each message while they are
		// still managed.
		final List<VerticalMessage> retList = em.createQuery("select x from VerticalMessage x order by x.name").getResultList();
        for (final VerticalMessage vm : retList)
        {
            vm.getServiceMappings().size();
            vm.getVerticalMessageDataHolders().size();
        }
        return retList;
	}

	@Override
	public ServiceJpa getServiceByName(final String serviceName) {
		// Exactly one service must have this name; none or several make getSingleResult throw,
		// unwrapped.
		return (ServiceJpa) em.createQuery("select x from ServiceJpa x WHERE x.name=:name").setParameter("name", serviceName).getSingleResult();
	}

	@Override
	public void deleteVerticalMessageDataHolder(final Long verticalMessageDataHolderId) {		
		// em.find returns null for an unknown id, and JPA's remove then throws
		// IllegalArgumentException; the flush applies the delete immediately.
		VerticalMessageDataHolder vmdh = em.find(VerticalMessageDataHolder.class, verticalMessageDataHolderId);
		em.remove(vmdh);
		em.flush();		
	}

	@Override
	public List<Surface> getAllTouchScreenApplications() throws QException {
		final List<Surface> tsas = em.createQuery("SELECT tsa FROM Surface tsa").getResultList();
        for (final Surface tsa : tsas) {
            // Only the surface type and its allowed components are loaded; other lazy associations
            // of each surface stay unloaded.
            tsa.getSurfaceType().getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        }
        return tsas;
	}

	@Override
	public List<Surface> findTouchScreenApplicationsByDeviceTypeCode(Integer deviceTypeCode) throws QException {
		// Ordering by LOWER(name) gives a case-insensitive sort, so "alpha" comes before "Beta".
		final Query query = em.createQuery("SELECT tsa FROM Surface tsa WHERE tsa.surfaceType.allowedDevice = :deviceTypeCode ORDER BY LOWER(tsa.name)");
        query.setParameter("deviceTypeCode", deviceTypeCode);
        final List<Surface> tsas = (List<Surface>) query.getResultList();
        for (final Surface tsa : tsas) {
        	tsa.getSurfaceType().getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        }
        return tsas;
	}

	@Override
	public List<Surface> findSurfaceApplicationsForBranchType(Long branchTypeId, SurfaceGroup surfaceType) {

		// The surfaceType parameter is a SurfaceGroup compared to the type's surfaceType field;
		// the inner join drops surfaces with no branch type.
		final Query query = em.createQuery("SELECT tsa FROM Surface tsa JOIN tsa.branchType bt JOIN tsa.surfaceType st WHERE bt.id = :branchTypeId AND st.surfaceType = :surfaceType");
        query.setParameter("branchTypeId", branchTypeId);
        query.setParameter("surfaceType", surfaceType);
        
        final List<Surface> surfaceApplications = query.getResultList();
        for (final Surface surfaceApplication : surfaceApplications) {
        	surfaceApplication.getSurfaceType().getAllowedComponents().size(); // Force fetch to avoid LazyInitializationException in Presentation layer
        }
        return surfaceApplications;
	}


	@Override
	public void deleteVerticalMessage(final Integer verticalMessageId) throws QException {
		try
        {
			final Query query = em.createQuery("select vm from VerticalMessage vm where vm.id=:verticalMessageId");
            query.setParameter("verticalMessageId", verticalMessageId);
            
            // A missing id throws NoResultException, which the catch below wraps as QException.
            final VerticalMessage vm = (VerticalMessage) query.getSingleResult();
            if (vm.getServiceMappings() != null) {
				final Iterator<ServiceMapping> iter = vm.getServiceMappings().iterator();
				while (iter.hasNext()) {
					final ServiceMapping sm = iter.next();
					// Both sides of each mapping are cleared before removal so the mapping no
					// longer links the service or the message being deleted.
					sm.setService(null);
					sm.setVerticalMessage(null);
					em.remove(sm);
				}
			}
            
            if (vm.getVerticalMessageDataHolders() != null){
            	Iterator<VerticalMessageDataHolder> dataIter = vm.getVerticalMessageDataHolders().iterator();
            	while (dataIter.hasNext()){
            		VerticalMessageDataHolder vmdh = dataIter.next();
            		// Data holders are unlinked from the message and from their surface before
            		// removal, so the surface's in-memory holder list is not left pointing at them
            		// through this side.
            		vmdh.setVerticalMessage(null);
            		vmdh.setSurfaceApplication(null);
            		em.remove(vmdh);
            	}
            }
            
            // The message is removed last, after all its children, and the flush sends the deletes
            // at once so a constraint failure is caught and wrapped here.
            em.remove(vm);
            em.flush();
            return;
        }
        catch (final RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }  
    }
	
	/**
     * Closes the given JMS resources, ignoring any errors.
     */
    @SuppressWarnings("unused")
    public void close( MessageProducer sender, Session session, Connection conn )
    {
        // Each resource is closed in its own try so a failure closing the producer does not stop
        // the session and connection from closing; the order is producer, session, then
        // connection.
        if (sender != null)
        {
            try
            {
                sender.close();
            }
            catch (final Exception ignore)
            {
            }
        }
        if (session != null)
        {
            try
            {
                session.close();
            }
            catch (final Exception ignore)
            {
            }
        }
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (final Exception ignore)
            {
            }
        }
    }

    
    
	@Override
	public List<ServiceJpa> findMappedServices(VerticalMessage verticalMessage) throws QException {
		// No date filter: unlike findActiveServiceByJourney, services mapped only through expired
		// schedules are returned too.
		final String queryString = "SELECT mapping.service FROM ServiceMapping mapping WHERE mapping.verticalMessage.id =:verticalMessageId";
		try {
			final Query query = em.createQuery(queryString);
			query.setParameter("verticalMessageId", verticalMessage.getId());
			return (List<ServiceJpa>) query.getResultList();
		} catch (final RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public VerticalMessage getVerticalMessageByName(final String verticalMessageName) throws QException {
		// Matching is case-insensitive because both the stored name and the argument are
		// lower-cased; a null name throws NullPointerException before the try, so it is not
		// wrapped.
		final Query query = em.createQuery("select vm from VerticalMessage vm WHERE lower(vm.name) = :name");
		query.setParameter("name", verticalMessageName.toLowerCase());

		try {
			// No match gives null; several case-insensitive matches give a wrapped QException.
			return (VerticalMessage) query.getSingleResult();
		} catch (final NoResultException e) {
			return null;
		} catch (final RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public boolean isImageUsedBySurfaceApplication(String path) throws QException {
		        
        try
        {
        	// The escape character is doubled first so the later replacements are not escaped
        	// twice; for example "img_1%.png" becomes "img!_1!%.png", so _ and % match literally
        	// under ESCAPE '!'.
        	path = path.replace("!", "!!");
        	path = path.replace("%", "!%");
        	path = path.replace("_", "!_");
        	
        	Query q = em.createQuery("SELECT surface FROM Surface surface WHERE surface.html LIKE :path ESCAPE '!'");
                        
            // Wrapping in % makes it a substring search anywhere in the surface HTML.
            q.setParameter("path", "%" + path + "%");
            
            List<Surface> l = (List<Surface>) q.getResultList();
            
			return (l != null && l.size() > 0) ? true : false;
        }
        catch(Exception e)
        {
            // Any failure becomes E10000 carrying the path after escaping, since path was
            // reassigned above.
            throw new QException(QExceptionCode.E10000, new String[]{ path });
        }
	}

	@Override
	public CFMEntityReferencesDTO isReferenced(Integer tsaId) throws QException
	{
		CFMEntityReferencesDTO parameterReferenceDTO = new CFMEntityReferencesDTO();
		// An unknown id yields null and an empty DTO is returned, which
		// deleteTouchScreenApplication reads as unreferenced.
		Surface surface = (Surface) surfaceCentralDao.findById(tsaId);
		if (surface != null)
		{
			// The concrete subtype decides which references are checked; a surface of any other
			// subtype gets an empty DTO.
			if (surface instanceof SurfaceApplication)
			{
				// The fully qualified class name is passed so the unit DAOs match parameters that
				// refer to this entity type.
				parameterReferenceDTO.setReferencedEquipmentProfileUnits(profileUnitDao.getProfileUnitsThatReferenceUnitParameter(tsaId, "com.raltarel.qp.core.domain.se.SurfaceApplication"));
				parameterReferenceDTO.setReferencedBranchUnits(branchUnitDao.getBranchUnitsThatReferenceUnitParameter(tsaId, "com.raltarel.qp.core.domain.se.SurfaceApplication"));
				parameterReferenceDTO.setReferencedPlaylists(getReferencesInContextMarketing(tsaId));
			}
			else if (surface instanceof SurfaceTicket)
			{
				// Ticket surfaces are also checked as service ticket templates and against global
				// units, which application surfaces are not.
				parameterReferenceDTO.setReferencedServices(getReferencesInServices(tsaId));
				parameterReferenceDTO.setReferencedGlobalUnits(globalUnitDao.getGlobalUnitsThatReferenceUnitParameter(tsaId, "com.raltarel.qp.core.domain.se.SurfaceTicket"));
				parameterReferenceDTO.setReferencedEquipmentProfileUnits(profileUnitDao.getProfileUnitsThatReferenceUnitParameter(tsaId, "com.raltarel.qp.core.domain.se.SurfaceTicket"));
				parameterReferenceDTO.setReferencedBranchUnits(branchUnitDao.getBranchUnitsThatReferenceUnitParameter(tsaId, "com.raltarel.qp.core.domain.se.SurfaceTicket"));
			}
		}
		
		return parameterReferenceDTO;
	}
	
	private List<String> getReferencesInServices(Integer tsaId) throws QException
    {
        List<String> referencedServices = new ArrayList<>();
        try
        {
            // The surface id is compared to the service's ticketTemplate id, so this finds
            // services that print with this ticket surface.
            TypedQuery<String> serviceWithTicketQuery = em.createQuery("SELECT service.internalName FROM ServiceJpa service WHERE service.ticketTemplate.id = :ticketTemplateId", String.class);
            serviceWithTicketQuery.setParameter("ticketTemplateId", tsaId);
            
            for (String internalName : serviceWithTicketQuery.getResultList())
            {
                referencedServices.add(internalName);
            }
        }
        catch (final RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }            
        return referencedServices;
    }
	
	private List<String> getReferencesInContextMarketing(Integer tsaId) throws QException
    {        
        try
        {
            // A playlist mapping counts if it ends at or after midnight starting yesterday, or has
            // no end date.
            TypedQuery<String> query = em.createQuery("SELECT pm.playlist.name FROM PlaylistMapping pm WHERE pm.surfaceApplication.id = :tsaId AND (pm.endDate >= :currentDateAndTime OR pm.endDate IS NULL)", String.class);
            query.setParameter("tsaId", tsaId);
            Calendar today = createToday();
            query.setParameter("currentDateAndTime", today);
            return query.getResultList();
        }
        catch (RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }
	
	private Calendar createToday()
    {
        // Truncates the current time to midnight and then steps back one day; called at 14:30 on
        // any day, it returns 00:00:00.000 of the previous day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 00);
        today.set(Calendar.MINUTE, 00);
        today.set(Calendar.SECOND, 00);
        today.set(Calendar.MILLISECOND, 00);
        // Because of this step, mappings that ended yesterday or earlier today still count as
        // references.
        today.add(Calendar.DAY_OF_MONTH, -1);
        return today;
    }

	@Override
	public List<VerticalMessage> getVerticalMessagesWithImage(final String imagename) {
		
		// The image name is placed in the LIKE pattern unescaped, so any % or _ in it behaves as a
		// wildcard; a message matching through several holders can be returned more than once.
		Query query = em.createQuery("SELECT dh.verticalMessage FROM VerticalMessageDataHolder dh WHERE dh.content LIKE :keyword");
		query.setParameter("keyword", "%" + imagename + "%");
		List<VerticalMessage> verticalMessages = (List<VerticalMessage>) query.getResultList();
		if (verticalMessages == null){
			verticalMessages = new ArrayList<>();
		}
		return verticalMessages;
	}
	  /**
	   * Setter injection of the qp_central persistence context; this assigns the em field every
	   * other method uses.
	   */
	  @PersistenceContext(unitName = "qp_central")
	  public void setEntityManager( EntityManager entityManager )
	  {
	      em = entityManager;
	  }

	@Override
	public List<Surface> getSurfaceApplications(final Integer branchProfileId) {
		// Unlike the other surface lookups, no lazy collections are loaded here.
		Query query = em.createQuery("select sa from Surface sa WHERE sa.branchProfile.id = :branchProfileId");
		query.setParameter("branchProfileId", branchProfileId);
		return query.getResultList();
	}

	@Override
	public void saveWidgetAttribute(final String surfaceApplicationName, final String widgetComponentId, final WidgetAdapter widgetAdapter) throws QException {
		//Fetch the surface application 
		SurfaceApplication surfaceApplication = (SurfaceApplication) getSurfaceApplication(surfaceApplicationName);
		
		//Merge the values from the widget adapter
		for(WidgetAttribute wa : widgetAdapter.getAttributes()){
			// Each attribute is an upsert keyed by widget identifier, surface application,
			// component id and attribute key: an existing row is updated, otherwise a new entity
			// is created.
			TSAWidgetAttribute twa = null;
			try{
				twa = (TSAWidgetAttribute) em.createQuery("select twa from TSAWidgetAttribute twa where twa.widgetIdentifier = :widgetIdentifier AND twa.surfaceApplication = :sa AND twa.widgetComponentId=:componentId AND twa.key=:key")
					.setParameter("widgetIdentifier", widgetAdapter.getIdentifier())
					.setParameter("sa",surfaceApplication)
					.setParameter("componentId",widgetComponentId)
					.setParameter("key", wa.getKey())
					.getSingleResult();
			}catch(final NoResultException nre){
				// Only the no-row case creates a new entity; several matching rows throw
				// NonUniqueResultException out of this method.
				twa = new TSAWidgetAttribute();
			}
			// All fields are overwritten from the adapter on every save, so stored values always
			// mirror the latest adapter state.
			twa.setSurfaceApplication(surfaceApplication);
			twa.setKey(wa.getKey());
			twa.setName(wa.getName());
			twa.setDescription(wa.getDescription());
			twa.setType(wa.getType());
			twa.setValue(wa.getValue());
			twa.setWidgetIdentifier(widgetAdapter.getIdentifier());
			twa.setWidgetComponentId(widgetComponentId);
			// merge of a new entity inserts it, of a found one updates it; no flush, so writes
			// reach the database at commit.
			em.merge(twa);
		}
		
	}

	@Override
	public List<ServiceMapping> findJourneySchedules(List<Integer> journeyIdList, Calendar now) throws QException
	{
		List<ServiceMapping> sm = new ArrayList<>();
		
		// Same empty-list guard and date rule as findVerticalMessages, returning the schedules
		// themselves.
		if (null != journeyIdList && !journeyIdList.isEmpty())
		{
            final String queryString = "SELECT sm FROM ServiceMapping sm WHERE sm.verticalMessage.id IN (:journeyIdList) AND (sm.endDate >= :now OR sm.endDate IS NULL) ";
            
            try
            {
            	TypedQuery<ServiceMapping> query = em.createQuery(queryString, ServiceMapping.class);
                query.setParameter("journeyIdList", journeyIdList);
	            query.setParameter("now", now);
	            
	            sm = query.getResultList();
            }
            catch (final RuntimeException e)
            {
                throw QExceptionUtil.createQException(e);
            }
		}
		
		return sm;
	}

	@Override
	public ServiceMapping getJourneySchedule(Integer journeyScheduleId) throws QException
	{
        final String queryString = "SELECT sm FROM ServiceMapping sm WHERE sm.id = :journeyScheduleId ";
        
        try
        {
        	TypedQuery<ServiceMapping> query = em.createQuery(queryString, ServiceMapping.class);
            query.setParameter("journeyScheduleId", journeyScheduleId);
			// A missing or duplicate id is wrapped as QException by the catch below.
			return query.getSingleResult();
        }
        catch (final RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
	}

	@Override
	public VerticalMessage findByName(String name) throws QException
	{
		// Exact, case-sensitive match, unlike getVerticalMessageByName; no match or several
		// matches both become QException.
		final String ql = "SELECT vm FROM VerticalMessage vm WHERE name = :name";
		
		try
		{
			TypedQuery<VerticalMessage> query = em.createQuery(ql, VerticalMessage.class);
			query.setParameter("name", name);
			VerticalMessage result = query.getSingleResult();
			
			return result;
		}
		catch (RuntimeException e)
		{
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
    public void updateModifyTimeForSchedules(Integer journeyId) throws QException
    {
        try
        {
            TypedQuery<Integer> selectQuery = em.createQuery(getActiveAndFutureScheduleIdsSql(), Integer.class);
            selectQuery.setParameter("journeyId", journeyId);
            Calendar yesterday = Calendar.getInstance();
            // Subtracts 86,400,000 ms, exactly 24 hours, so at 14:30 the cut-off is 14:30 the day
            // before, not midnight as in createToday.
            yesterday.setTimeInMillis(yesterday.getTimeInMillis() - 86400000);
            selectQuery.setParameter("firstStartDate", yesterday);
            
            // Selects ids of schedules of this journey that start or end at or after the cut-off,
            // or never end.
            List<Integer> affectedSchedules = selectQuery.getResultList();
            
            if (affectedSchedules != null)
            {
                final String updateStr = "UPDATE ServiceMapping SET modifyTime = :now WHERE id = :scheduleId";
                Date now = new Date();
                for (Integer scheduleId : affectedSchedules)
                {
                    // Each schedule is stamped by its own bulk UPDATE; bulk JPQL updates bypass
                    // the persistence context, so ServiceMapping entities already loaded in it
                    // keep their old modifyTime.
                    Query updateQuery = em.createQuery(updateStr);
                    updateQuery.setParameter("now", now);
                    updateQuery.setParameter("scheduleId", scheduleId);
                    updateQuery.executeUpdate();
                }
            }
        }
        catch (final RuntimeException e)
        {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    private String getActiveAndFutureScheduleIdsSql()
    {
        // Built once and stored in the static field; later calls return the same string.
        if (ACTIVE_AND_FUTURE_SCHEDULES == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT sm.id ");
            sb.append("FROM ServiceMapping sm ");
            sb.append("WHERE sm.verticalMessage.id = :journeyId ");
            sb.append("AND (sm.startDate >= :firstStartDate  ");
            sb.append("OR sm.endDate >= :firstStartDate  ");
            sb.append("OR sm.endDate IS NULL) ");
            ACTIVE_AND_FUTURE_SCHEDULES = sb.toString();
        }
        return ACTIVE_AND_FUTURE_SCHEDULES;
    }

}
