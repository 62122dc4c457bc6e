/*
 * Stateless bean that runs JPQL over surfaces and surface applications through the "qp_central"
 * persistence unit and stores vertical message content. Every method catches RuntimeException and
 * rethrows the result of QExceptionUtil.createQException, so persistence errors reach callers as
 * QException. The entity manager arrives through the setter and fills the inherited field that all
 * queries use.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Stateless
public class SurfaceApplicationJpaDao extends JpaDao< Surface > implements SurfaceApplicationDao
{
    @EJB
    private VerticalMessageDao verticalMessageDao;

    @Override
    public List< Surface > getSurfaces( boolean onlyIfHasVerticalMessage , SurfaceGroup surfaceGroup ) throws QException
    {
        try
        {
            // Each optional clause ends in AND, and the surfaceType condition is always added
            // last, so the WHERE clause is always complete. With true and TICKET the query is "...
            // WHERE s.hasVerticalMessage = :hasVerticalMessage AND
            // s.surfaceType.allowedSurfaceGroup =
            // com.raltarel.qp.api.connectors.dto.SurfaceGroup.TICKET".
            String where = " WHERE";
            if ( onlyIfHasVerticalMessage )
            {
                where += " s.hasVerticalMessage = :hasVerticalMessage AND";
            }
            where += " s.surfaceType.allowedSurfaceGroup = " + SurfaceGroup.class.getName() + "." + surfaceGroup;

            Query query = entityManager.createQuery( "SELECT s FROM Surface s " + where );
            // The parameter is bound only when its clause was added. Binding a name the query
            // lacks would throw.
            if ( onlyIfHasVerticalMessage )
            {
                query.setParameter( "hasVerticalMessage" , true );
            }
            return query.getResultList();
        }
        catch ( RuntimeException e )
        {
            throw QExceptionUtil.createQException( e );
        }
    }

    @Override
    public List< SurfaceApplication > getAllSurfacesWithChannelPlayer() throws QException
    {
        try
        {
            // Matches only rows whose stored channel player flag is true.
            Query query = entityManager.createQuery( "SELECT sa FROM SurfaceApplication sa WHERE sa.channelplayerEnabled = :enabled" )
                    .setParameter( "enabled" , true );
            return query.getResultList();
        }
        catch ( RuntimeException e )
        {
            throw QExceptionUtil.createQException( e );
        }
    }

    @Override
    @TransactionAttribute( TransactionAttributeType.REQUIRED )
    public void saveSurfaceApplicationsContent( List< VerticalMessageDataHolder > applicationsContent ) throws QException
    {
        try
        {
            // A null list throws inside the try and ends as QException. Null entries are skipped.
            for ( VerticalMessageDataHolder contentHolder : applicationsContent )
            {
                if ( contentHolder != null )
                {

                    // The holder's application is replaced by the one looked up by its id. Each
                    // holder must therefore arrive with a non-null application that has an id, and
                    // ends up linked to the looked-up surface instead of the object it came with.
                    Surface surfaceApp = verticalMessageDao.getTouchScreenApplication( contentHolder.getSurfaceApplication().getId() );
                    contentHolder.setSurfaceApplication( surfaceApp );
                    // A null id marks a new holder, which is persisted. Otherwise merge copies its
                    // state onto the stored row.
                    if ( contentHolder.getId() == null )
                    {
                        entityManager.persist( contentHolder );
                    }
                    else
                    {
                        entityManager.merge( contentHolder );
                    }
                }
            }
        }
        catch ( RuntimeException e )
        {
            throw QExceptionUtil.createQException( e );
        }
    }

    @Override
    public SurfaceApplication findByName( String name ) throws QException
    {
        try
        {
            String ql = "SELECT sa FROM SurfaceApplication sa WHERE name = :name";
            TypedQuery< SurfaceApplication > query = entityManager.createQuery( ql , SurfaceApplication.class );
            query.setParameter( "name" , name );
            // getSingleResult throws when no application has this name, and that reaches the
            // caller as QException.
            return query.getSingleResult();
        }
        catch ( RuntimeException e )
        {
            throw QExceptionUtil.createQException( e );
        }
    }

    /**
     * Fills the inherited entityManager used by every query above.
     */
    @PersistenceContext( unitName = "qp_central" )
    public void setEntityManager( EntityManager entityManager )
    {
        this.entityManager = entityManager;
    }
}
