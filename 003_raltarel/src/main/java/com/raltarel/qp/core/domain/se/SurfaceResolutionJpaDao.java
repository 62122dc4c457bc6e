/*
 * Looks up screen resolution rows by exact width and height, and creates one when none exists, in
 * the qp_central persistence unit. The container injects the entity manager through the setter
 * before either query method is called. findOrCreateSurfaceResolution reuses
 * findResolutionByWidthAndHeight, so both share its null-for-absent result and its wrapping of
 * runtime failures into QException.
 */
package com.raltarel.qp.core.domain.se;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class SurfaceResolutionJpaDao extends JpaDao<SurfaceResolutionJpa> implements
        SurfaceResolutionDao {

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager em) {
        this.entityManager = em;
    }

    @Override
    public SurfaceResolutionJpa findResolutionByWidthAndHeight(Integer screenWidth, Integer screenHeight) throws QException {
        try {
            TypedQuery<SurfaceResolutionJpa> query = entityManager
                    .createQuery("select resolution from SurfaceResolutionJpa resolution where resolution.screenWidth = :screenWidth and resolution.screenHeight = :screenHeight",
                            SurfaceResolutionJpa.class);
            query.setParameter("screenWidth", screenWidth);
            query.setParameter("screenHeight", screenHeight);
            SurfaceResolutionJpa surfaceResolutionJpa;
            try {
                // getSingleResult throws NoResultException when no row matches, and that is turned
                // into null so callers can test for absence; several matching rows raise
                // NonUniqueResultException, which the outer catch wraps.
                surfaceResolutionJpa = query.getSingleResult();
            } catch (NoResultException e) {
                surfaceResolutionJpa = null;
            }
            return surfaceResolutionJpa;
        } catch (RuntimeException e) {
            // Any JPA runtime failure, including a non-unique result, reaches callers only as a
            // QException.
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public SurfaceResolutionJpa findOrCreateSurfaceResolution(Integer screenWidth, Integer screenHeight) throws QException {
        SurfaceResolutionJpa surfaceResolution = findResolutionByWidthAndHeight(screenWidth, screenHeight);
        // Null means no stored pair; for example, if 800x600 is absent, a new entity with those
        // values is built and persisted through the inherited create.
        if (surfaceResolution == null) {
            surfaceResolution = new SurfaceResolutionJpa();
            surfaceResolution.setScreenWidth(screenWidth);
            surfaceResolution.setScreenHeight(screenHeight);
            super.create(surfaceResolution);
        }

        return surfaceResolution;
    }

}
