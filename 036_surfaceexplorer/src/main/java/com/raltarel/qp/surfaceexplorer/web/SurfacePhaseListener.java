/*
 * Prints a line to standard output before and after each JSF lifecycle phase. Returning ANY_PHASE
 * from getPhaseId makes JSF call it for every phase.
 */
package com.raltarel.qp.surfaceexplorer.web;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class SurfacePhaseListener implements PhaseListener {

	private static final long serialVersionUID = -2836274920588911621L;

	@Override
	public void afterPhase(PhaseEvent phaseEvent) {

		System.out.println("--- After " + phaseEvent.getPhaseId());

	}

	@Override
	public void beforePhase(PhaseEvent phaseEvent) {

		System.out.println("--- Before " + phaseEvent.getPhaseId());

	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;

	}

}
