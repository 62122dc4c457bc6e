/*
 * Maps presentation point records for a branch and device type, fetched through
 * PresentationPointManager, into PresentationPoint transfer objects. The manager is set through
 * the setter and must be present before the query runs.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.core.connectors.transformers.PresentationPointServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.PresentationPointManager;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationPointJiqlServiceTransformerBean implements PresentationPointServiceTransformer {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private PresentationPointManager presentationPointManager;   
    
    public PresentationPointJiqlServiceTransformerBean() {
    }

    public void setPresentationPointManager(PresentationPointManager presentationPointManager) {
		this.presentationPointManager = presentationPointManager;
	}
    
	@Override
	public List<PresentationPoint> getPresentationPointsByDeviceType(Integer branchId, String deviceType) throws QException {
		List<PresentationPoint> presentationPoints = new ArrayList<PresentationPoint>();
        List<PresentationPointJpa> jpaPresentationPoints = presentationPointManager.getPresentationPointsByDeviceType(branchId, deviceType);
        for (PresentationPointJpa presentationPoint : jpaPresentationPoints) {
        	PresentationPoint dtoPresentationPoint = new PresentationPoint();
        	dtoPresentationPoint.setId(presentationPoint.getLogicId());
        	dtoPresentationPoint.setName(presentationPoint.getName());
        	dtoPresentationPoint.setUnitId((String) presentationPoint.getParameter("unitId"));
			dtoPresentationPoint.setParametersWithSerializables(presentationPoint.getParametersMap());
			presentationPoints.add(dtoPresentationPoint);
		}		
		return presentationPoints;
	}

	public PresentationPoint getPresentationPoint(Integer branchId, Integer displayPointLogicId) throws QException {
		return null;
	}
}
