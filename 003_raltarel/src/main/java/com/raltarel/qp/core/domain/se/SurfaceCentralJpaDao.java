/*
 * Reads surfaces, surface applications, component templates and ticket template ids from the
 * qp_central persistence unit with JPQL queries, and deletes widget attributes. The three queries
 * that filter by queue agent join SurfaceApplication, or services, to branches whose queueAgent id
 * matches. Their JPQL text is built once into static fields by private getters and then reused.
 * Seven lookups catch RuntimeException and rethrow it as a QException, while the queue-agent
 * application queries, the widget query, the delete and findByType do not. The EntityManager must
 * be injected through setEntityManager before any query runs.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * A stateless session bean, so the container may pool several instances; the cached query strings
 * below are static and therefore shared by all of them.
 */
@Stateless
public class SurfaceCentralJpaDao extends JpaDao<Surface>
        implements SurfaceCentralDao {

    /**
     * JPQL text for the three queue-agent queries, null until the matching private getter first
     * builds it; after that every call returns the same string.
     */
    private static String SURFACE_APPS_BY_QAGENT;
    private static String SURFACE_TICKET_BY_QAGENT;
    private static String SURFACE_MODIFIED_TIMES_BY_QAGENT;


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Surface> getSurfaces(SurfaceGroup surfaceGroup) throws QException {
        try {
            // Matching goes through the surface's type: only surfaces whose type allows the given
            // group are returned, sorted case-insensitively by name.
            TypedQuery<? extends Surface> query = this.entityManager.<Surface>createQuery("select apps from Surface apps where apps.surfaceType.allowedSurfaceGroup = :surfaceGroup order by lower(apps.name)", Surface.class);
            query.setParameter("surfaceGroup", surfaceGroup);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public Surface getSurface(SurfaceGroup surfaceGroup, String name) throws QException {
        try {
            TypedQuery<? extends Surface> query = this.entityManager.<Surface>createQuery("select apps from Surface apps where apps.surfaceType.allowedSurfaceGroup = :surfaceGroup and apps.name = :surfaceName", Surface.class);
            query.setParameter("surfaceGroup", surfaceGroup);
            query.setParameter("surfaceName", name);
            // getSingleResult throws NoResultException when nothing matches and
            // NonUniqueResultException when several rows match; both are RuntimeExceptions, so the
            // catch turns them into a QException.
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    /**
     * Selects every SurfaceApplication linked through SurfaceToBranchJpa to a branch of the given
     * queue agent; there is no DISTINCT, so an application linked to two of the agent's branches
     * is selected twice.
     */
    private String getSurfaceAppsByQAgent() {
        if(SURFACE_APPS_BY_QAGENT == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT s  ");
            sb.append("FROM SurfaceApplication s, BranchJpa b, SurfaceToBranchJpa stb ");
            sb.append("WHERE b.queueAgent.id = :qAgentId ");
            sb.append("AND b.id = stb.branchId ");
            sb.append("AND stb.surfaceApplicationId = s.id ");
            SURFACE_APPS_BY_QAGENT = sb.toString();
        }
        return SURFACE_APPS_BY_QAGENT;
    }

    /**
     * Uses the same joins as getSurfaceAppsByQAgent, but selects only each application's id and
     * modifyTime as a two-element row.
     */
    private String getSurfaceAppModifiedTimesByQAgent() {
        if(SURFACE_MODIFIED_TIMES_BY_QAGENT == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT s.id, s.modifyTime ");
            sb.append("FROM SurfaceApplication s, BranchJpa b, SurfaceToBranchJpa stb ");
            sb.append("WHERE b.queueAgent.id = :qAgentId ");
            sb.append("AND b.id = stb.branchId ");
            sb.append("AND stb.surfaceApplicationId = s.id ");
            SURFACE_MODIFIED_TIMES_BY_QAGENT = sb.toString();
        }
        return SURFACE_MODIFIED_TIMES_BY_QAGENT;
    }

    @Override
    public List<SurfaceApplication> getSurfaceApplications(String qAgentId) throws QException {
        // Runtime exceptions from this query are not wrapped and reach the caller as thrown.
        TypedQuery<SurfaceApplication> query = this.entityManager.createQuery(getSurfaceAppsByQAgent(), SurfaceApplication.class);
        query.setParameter("qAgentId", qAgentId);
        return query.getResultList();
    }

    @Override
    public Map<Integer, Date> getSurfaceModifiedTimesByQueueAgent(String qAgentId) throws QException {
        Map<Integer, Date> modifiedTimes = new HashMap<Integer, Date>();
        TypedQuery<Object[]> query = this.entityManager.createQuery(getSurfaceAppModifiedTimesByQAgent(), Object[].class);
        query.setParameter("qAgentId", qAgentId);
        List<Object[]> resultList = query.getResultList();
        // Each row is [id, modifyTime], and the Integer cast relies on the id being mapped as
        // Integer. An application reached through two branches yields two equal rows, e.g. [7, t]
        // twice, and the second put replaces key 7 with the same time.
        for (Object[] result : resultList) {
            modifiedTimes.put((Integer) result[0], (Date) result[1]);
        }
        return modifiedTimes;
    }

    @Override
    public List<SurfaceApplication> getSurfaceApplicationsWithWidget(String guid) throws QException {
        // The widget id is bound as a parameter instead of being concatenated into the query
        return getEntityManager().createQuery("select tsa from SurfaceApplication tsa WHERE tsa.html like :widgetPattern").setParameter("widgetPattern", "%>" + guid + "</div>%").getResultList();
    }

    /**
     * Walks service groups to their services and to the branches of their branch profile, keeps
     * rows whose branch belongs to the queue agent, and selects each service's ticket template id;
     * DISTINCT drops repeats when several services or branches share a template.
     */
    private String getSurfaceTicketsByQAgent() {
        if (SURFACE_TICKET_BY_QAGENT == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT DISTINCT s.ticketTemplate.id ");
            sb.append("FROM ServiceGroupJpa sg JOIN sg.services s JOIN sg.branchProfile.branches b ");
            sb.append("WHERE b.queueAgent.id = :qAgentId ");
            SURFACE_TICKET_BY_QAGENT = sb.toString();
        }
        return SURFACE_TICKET_BY_QAGENT;
    }

    @Override
    public List<Integer> getSurfaceTicketsForQAgent(String qAgentId) throws QException {
        try {
            String queryStr = getSurfaceTicketsByQAgent();
            TypedQuery<Integer> query = this.entityManager.createQuery(queryStr, Integer.class);
            query.setParameter("qAgentId", qAgentId);
            return query.getResultList();


        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public List<Integer> getAllSurfaceTickets() throws QException {
        try {
            // Returns the ids of all surfaces whose type allows the TICKET group, independent of
            // any queue agent.
            TypedQuery<Integer> query = this.entityManager.createQuery("select s.id from Surface s where s.surfaceType.allowedSurfaceGroup = :surfaceGroup ", Integer.class);
            query.setParameter("surfaceGroup", SurfaceGroup.TICKET);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SurfaceApplication getSurfaceApplicationByName(String surfaceApplicationName) throws QException {
        try {
            TypedQuery<SurfaceApplication> query = this.entityManager.createQuery("SELECT surface FROM SurfaceApplication surface WHERE surface.name = :surfaceApplicationName", SurfaceApplication.class);
            query.setParameter("surfaceApplicationName", surfaceApplicationName);
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public void deleteWidgetAttribute(Integer widgetAttributeId) throws QException {

        // find looks the attribute up by primary key in the current persistence context, and
        // remove then schedules its deletion for the next flush.
        TSAWidgetAttribute attr = this.entityManager.find(TSAWidgetAttribute.class, widgetAttributeId);
        this.entityManager.remove(attr);
    }

    /**
     * The container injects the qp_central EntityManager here, and it is stored in the field
     * inherited from JpaDao that every query in this class uses.
     */
    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Surface getSurfaceByName(String name) throws QException {
         try {
            String ql = "select apps from Surface apps where apps.name = :surfaceName";
            TypedQuery<? extends Surface> query = this.entityManager.<Surface>createQuery(ql, Surface.class);
            query.setParameter("surfaceName", name);
            return query.getSingleResult();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public List<? extends Surface> getSurfacesByTypeAndResolution(Long surfaceTypeId, Long surfaceResolutionId) throws QException {
        try {
            // Both ids are matched exactly, and results are ordered by lower-cased name as in
            // getSurfaces.
            String jpql = "SELECT apps FROM Surface apps "
                    + "WHERE apps.surfaceType.id = :surfaceTypeId "
                    + "AND apps.surfaceResolution.id = :surfaceResolutionId "
                    + "ORDER BY lower(apps.name)";
            TypedQuery<? extends Surface> query = this.entityManager.<Surface>createQuery(jpql, Surface.class);
            query.setParameter("surfaceTypeId", surfaceTypeId);
            query.setParameter("surfaceResolutionId", surfaceResolutionId);
            return query.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException("QPCore", e);
        }
    }

    @Override
    public SurfaceComponentTemplate findByType(TemplateType templateType) throws QException {
        TypedQuery<SurfaceComponentTemplate> q = entityManager.createQuery(
                "SELECT surfaceComponentTemplate FROM SurfaceComponentTemplate surfaceComponentTemplate WHERE surfaceComponentTemplate.type = :templateType",
                SurfaceComponentTemplate.class
        );
        q.setParameter("templateType", templateType);
        // Unlike the other single-row lookups, an absent template gives null instead of a
        // QException; the type column is declared unique, so at most one row should match.
        try {
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
}
