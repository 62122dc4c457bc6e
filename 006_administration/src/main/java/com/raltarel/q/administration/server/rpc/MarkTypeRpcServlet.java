/*
 * Lists, saves and deletes mark types for the administration client over GWT RPC, delegating to
 * MarkTypeManager. Two transform overloads convert between MarkTypeJpa and MarkTypeUI in both
 * directions. Each QException is replaced by a QGwtException with a fixed message key and code 0,
 * so the original message is not passed on. The manager is injected through the setter at the end
 * of the class.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.MarkTypeRpc;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.MarkTypeManager;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = "/Administration/marktypes")
public class MarkTypeRpcServlet extends RemoteServiceServlet implements MarkTypeRpc {

    private MarkTypeManager markTypeManager;

    @Override
    public List<MarkTypeUI> getMarkTypes() throws QGwtException {
        try {
            List<MarkTypeJpa> markTypes = markTypeManager.getMarkTypes();
            List<MarkTypeUI> markTypesUI = new ArrayList<MarkTypeUI>();
            for (MarkTypeJpa markTypeJpa : markTypes) {
                MarkTypeUI ui = transform(markTypeJpa);
                markTypesUI.add(ui);
            }
            return markTypesUI;
        } catch (QException e) {
            throw new QGwtException("error.gui.marks.fetch.failed", 0);
        }
    }

    /**
     * createdNew decides between create and update. The UI id is copied into the entity in both
     * cases.
     */
    @Override
    public void saveMarkType(MarkTypeUI markTypeUI, boolean createdNew) throws QGwtException {
        try {
            MarkTypeJpa jpa = transform(markTypeUI);
            if (createdNew) {
                markTypeManager.createMarkType(jpa);
            } else {
                markTypeManager.updateMarkType(jpa);
            }
        } catch (QException e) {
            throw new QGwtException("error.gui.marks.save.failed", 0);
        }
    }

    @Override
    public void deleteMarkType(Integer id) throws QGwtException {
        try {
            markTypeManager.deleteMarkType(id);
        } catch (QException e) {
            throw new QGwtException("error.gui.marks.delete.failed", 0);
        }
    }

    /**
     * Copies the outcome flag as well, and counts the marks only when the entity's mark collection
     * is non-null. Otherwise numberOfMarks keeps the UI object's default.
     */
    MarkTypeUI transform(MarkTypeJpa jpa) {
        MarkTypeUI ui = new MarkTypeUI();
        ui.setId(jpa.getId());
        ui.setName(jpa.getName());
        ui.setDescription(jpa.getDescription());
        ui.setUseCode(jpa.getUseCode());
        ui.setVisible(jpa.getVisible());
        ui.setOutcome(jpa.isOutcome());
        if (jpa.getMarks() != null) {
            ui.setNumberOfMarks(jpa.getMarks().size());
        }
        return ui;
    }

    /**
     * Copies only id, name, description, use code and visibility into a new entity.
     */
    MarkTypeJpa transform(MarkTypeUI ui) {
        MarkTypeJpa jpa = new MarkTypeJpa();
        jpa.setId(ui.getId());
        jpa.setName(ui.getName());
        jpa.setDescription(ui.getDescription());
        jpa.setUseCode(ui.isUseCode());
        jpa.setVisible(ui.isVisible());
        return jpa;
    }

    @EJB
    public void setMarkTypeManager(MarkTypeManager markTypeManager) {
        this.markTypeManager = markTypeManager;
    }
}
