/*
 * Stateless EJB for mark types and their marks on the qp_central persistence unit, using the
 * container-injected EntityManager. Read methods query MarkTypeJpa or MarkJpa directly. Write
 * methods load the stored mark type, change its marks list or managed marks through
 * addOrUpdateMark, and flush so the changes reach the database before returning. findMarkByName,
 * findById, findByName, getOutcome and getNPS return null when nothing matches, while getMark and
 * getMarkByName fail on a missing row.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class MarkTypeJpaDao extends JpaDao<MarkTypeJpa> implements MarkTypeDao {

    public MarkTypeJpaDao() {
    }

    @Override
    public List<MarkTypeJpa> getMarkTypes() throws QException {
        try {
            TypedQuery<MarkTypeJpa> query = entityManager.createQuery("SELECT mt FROM MarkTypeJpa mt ORDER BY mt.name", MarkTypeJpa.class);
            return query.getResultList();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    /**
     * Get the list of mark types that have the property "visible" set to true.
     *
     * @return
     * @throws QException
     */
    @Override
    public List<MarkTypeJpa> getVisibleMarkTypes() throws QException {
        TypedQuery<MarkTypeJpa> q;
        try {
            // Only query creation sits inside the try; getResultList runs after it, so execution
            // errors leave as persistence RuntimeExceptions, not QException, as in getAllMarks,
            // getMarksForOutcome and getMark.
            q = entityManager.createQuery("SELECT mt FROM MarkTypeJpa mt WHERE mt.visible = TRUE ORDER BY mt.name", MarkTypeJpa.class);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        return q.getResultList();
    }

    @Override
    public void deleteMark(Integer markId) throws QException {
        try {
            // An unknown id makes find return null and the next line throw; that
            // NullPointerException, like a mark missing from its type's list (index -1), is turned
            // into a QException.
            MarkJpa dbMark = this.entityManager.find(MarkJpa.class, markId);
            MarkTypeJpa dbMarkType = dbMark.getMarkType();
            int i = dbMarkType.getMarks().indexOf(dbMark);
            dbMarkType.getMarks().remove(i);
            // Flushing writes the list change now, inside this call.
            this.entityManager.flush();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkTypeJpa updateMarks(MarkTypeJpa newMarkType) throws QException {
        List<MarkJpa> newMarks = newMarkType.getMarks();
        try {
            // Looks the stored type up by id without regard to case; only incoming marks are
            // visited, so stored marks absent from newMarkType stay as they are.
            final MarkTypeJpa dbMarkType = (MarkTypeJpa) findById(newMarkType.getId());
            for (MarkJpa mark : newMarks) {
                addOrUpdateMark(dbMarkType, mark);
            }
            this.entityManager.flush();
            // Returns the managed type, not the argument.
            return dbMarkType;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkJpa addOutcomeMark(MarkJpa mark) throws QException {
        try {
            MarkTypeJpa dbMarkType = getOutcome();
            // If no OUTCOME mark type exists, getOutcome returns null, and adding a new mark then
            // fails with a NullPointerException that becomes a QException.
            addOrUpdateMark(dbMarkType, mark);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        entityManager.flush();
        // The argument is returned; for a mark with an id this is the caller's object, not the
        // managed copy that received the changes.
        return mark;
    }

    /**
     * A mark without an id is linked both ways: its markType is set and it is appended to the
     * type's list. A mark with an id is reloaded and updated, the name always and the code only
     * when non-null, so an incoming mark with code null and name "Gold" keeps the stored code and
     * is renamed Gold. Changes are written when the caller flushes.
     */
    private MarkJpa addOrUpdateMark(MarkTypeJpa markType, MarkJpa mark) throws QException {
        try {
            MarkJpa returnMark;
            if (null == mark.getId()) { // Create a new mark
                returnMark = mark;
                returnMark.setMarkType(markType);
                markType.getMarks().add(returnMark);
            } else { // Update an existing mark
                returnMark = this.entityManager.find(MarkJpa.class, mark.getId());
                if (null != mark.getCode()) {
                    returnMark.setCode(mark.getCode());
                }
                returnMark.setName(mark.getName());
            }
            return returnMark;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public List<MarkJpa> getAllMarks() throws QException {
        TypedQuery<MarkJpa> q;
        try {
            q = entityManager.createQuery("SELECT m FROM MarkJpa m", MarkJpa.class);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        return q.getResultList();
    }

    @Override
    public List<MarkJpa> getMarksForOutcome() throws QException {
        TypedQuery<MarkJpa> q;
        try {
            // OUTCOME marks, sorted by name without regard to case.
            q = entityManager.createQuery("SELECT m FROM MarkJpa m WHERE m.markType.type = :markTypeName order by lower(m.name)", MarkJpa.class);
            q.setParameter("markTypeName", MarkTypeJpa.Type.OUTCOME);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        return q.getResultList();
    }

    @Override
    public MarkJpa getMark(Integer markId) throws QException {
        TypedQuery<MarkJpa> q;
        try {
            q = entityManager.createQuery("SELECT m FROM MarkJpa m WHERE m.id = :markId", MarkJpa.class);
            q.setParameter("markId", markId);
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
        return q.getSingleResult();
    }

    @Override
    public MarkJpa getMarkByName(String markName) throws QException {
        TypedQuery<MarkJpa> q;
        try {
            q = entityManager.createQuery("SELECT m FROM MarkJpa m WHERE m.name = :markName", MarkJpa.class);
            q.setParameter("markName", markName);
            // Unlike findMarkByName, a missing name ends in a QException here instead of null.
            return q.getSingleResult();
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkJpa findMarkByName(String markName) throws QException {
        try {
            TypedQuery<MarkJpa> q;
            q = entityManager.createQuery("SELECT m FROM MarkJpa m WHERE m.name = :markName", MarkJpa.class);
            q.setParameter("markName", markName);
            return q.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkTypeJpa findById(String id) throws QException {
        TypedQuery<MarkTypeJpa> q;
        try {
            // Compares upper-cased ids on both sides, so "abc" finds a stored "ABC"; a null id
            // throws a NullPointerException that becomes a QException.
            q = entityManager.createQuery("SELECT m FROM MarkTypeJpa m WHERE UPPER(id) = :id", MarkTypeJpa.class);
            q.setParameter("id", id.toUpperCase());
            return q.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkTypeJpa findByName(String markTypeName) throws QException {
        TypedQuery<MarkTypeJpa> q;
        try {
            // Exact, case-sensitive name match; several matches give a QException.
            q = entityManager.createQuery("SELECT m FROM MarkTypeJpa m WHERE name = :markTypeName", MarkTypeJpa.class);
            q.setParameter("markTypeName", markTypeName);
            return q.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @Override
    public MarkTypeJpa getOutcome() throws QException {
        return getMarkType(MarkTypeJpa.Type.OUTCOME);
    }

    @Override
    public MarkTypeJpa getNPS() throws QException {
        return getMarkType(MarkTypeJpa.Type.NPS);
    }

    private MarkTypeJpa getMarkType(MarkTypeJpa.Type typeOfMark) throws QException {
        TypedQuery<MarkTypeJpa> q;
        try {
            // getResultList never throws NoResultException, so a missing type returns null through
            // the size check; if several types share the kind, the first row wins, in no fixed
            // order.
            q = entityManager.createQuery("SELECT m FROM MarkTypeJpa m WHERE m.type = :typeOfMark", MarkTypeJpa.class);
            q.setParameter("typeOfMark", typeOfMark);
            List<MarkTypeJpa> resultList = q.getResultList();
            if (null != resultList && resultList.size() > 0) {
                return resultList.get(0);
            }
            return null;
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException rte) {
            throw QExceptionUtil.createQException(rte);
        }
    }

    @PersistenceContext(unitName = "qp_central")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
