/*
 * Stateless bean that forwards mark type operations to MarkTypeDao. Its only additions are a
 * load-copy-update step for edits and a find-then-delete step for removal.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class MarkTypeManagerBean implements MarkTypeManager {

    @EJB
    private MarkTypeDao markTypeDao;

    @Override
    public List<MarkTypeJpa> getMarkTypes() throws QException {
        return markTypeDao.getMarkTypes();

    }

    @Override
    public void createMarkType(MarkTypeJpa markType) throws QException {
        markTypeDao.create(markType);
    }

    @Override
    public void updateMarkType(MarkTypeJpa markType) throws QException {
        // Only id, name, description, use code and visibility are copied onto the stored row;
        // other fields of the passed object are ignored.
        MarkTypeJpa existing = markTypeDao.findById(markType.getId());
        existing.setId(markType.getId());
        existing.setName(markType.getName());
        existing.setDescription(markType.getDescription());
        existing.setUseCode(markType.getUseCode());
        existing.setVisible(markType.getVisible());
        markTypeDao.update(existing);
    }

    @Override
    public void deleteMarkType(Integer markTypeId) throws QException {
        // The entity is loaded first because the DAO's delete takes an entity, not an id.
        MarkTypeJpa markType = markTypeDao.findById(markTypeId);
        markTypeDao.delete(markType);
    }

    @Override
    public MarkTypeJpa getMarkType(String id) throws QException {
        // The String id is passed to findById unchanged.
        return markTypeDao.findById(id);
    }

    @Override
    public boolean isMarkCreated(String markName) throws QException {
        // Looks up a mark, not a mark type, by name. Any non-null result counts as created.
        MarkJpa mark = markTypeDao.findMarkByName(markName);
        return mark != null;
    }

    @Override
    public MarkTypeJpa getMarkTypeByName(String markTypeName) throws QException {
        return markTypeDao.findByName(markTypeName);
    }

    @Override
    public MarkTypeJpa getNPSMarkType() throws QException {
        // Delegates to the DAO's own NPS lookup.
        return markTypeDao.getNPS();
    }

    @Override
    public MarkTypeJpa getOutcomeMarkType() throws QException {
        return markTypeDao.getOutcome();
    }

}
