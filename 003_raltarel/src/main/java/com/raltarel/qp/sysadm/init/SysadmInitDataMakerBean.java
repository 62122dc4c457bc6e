/*
 * Seeds the Outcome and NPS mark types. makeInitData creates Outcome if it is missing, then NPS.
 * NPS is created only when neither the type itself nor any of the eleven mark names "0" to "10"
 * already exist. After creation, makeNPSMarks attaches a "skip" mark plus those eleven marks and
 * saves the type again.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.MarkTypeManager;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SysadmInitDataMakerBean implements SysadmDataMaker {

	private static Logger log = LoggerFactory.getLogger(SysadmInitDataMakerBean.class);

	@EJB
	CentralSystemManager centralSystemManager;

	@EJB
	MarkTypeManager markTypeManager;

	@Override
	public void makeInitData() throws QException {
		makeOutcomeMarktype();
		makeNPSMarkType();
	}

	/**
	 * Re-reads the NPS type and adds twelve marks with null codes, "skip" first; if the lookup
	 * returns null, nothing is added.
	 */
	private void makeNPSMarks() throws QException {
		MarkTypeJpa npsMarkType = markTypeManager.getNPSMarkType();

		if (npsMarkType != null) {
			log.info("Adding marks for NPS");

			MarkJpa skipMark = createMark(null, "skip", npsMarkType);
			npsMarkType.getMarks().add(skipMark);

			for (String code : getNpsMarkNames()) {
				MarkJpa mark = createMark(null, code, npsMarkType);
				npsMarkType.getMarks().add(mark);
			}

			// The new marks are persisted only through this update of the type.
			markTypeManager.updateMarkType(npsMarkType);
		}
	}

	/**
	 * Used by #makeNPSMarkType() to verify that mark names from the list have
	 * not been used by some previously created marks.
	 */
	protected List<String> getNpsMarkNames() {
		// A list of valid mark names. See #makeNPSMarks() where the mark names
		// are actually used
		// to populate NPS mark type.
		List<String> markNames = new ArrayList<>();

		// NPS marks are named "0" to "10"
		Integer code = 0;
		while (code <= 10) {
			markNames.add(code.toString());
			code++;
		}

		return markNames;
	}

	/**
	 * An existing NPS type returns early, so the type and its marks are never added twice.
	 */
	private void makeNPSMarkType() throws QException {
		MarkTypeJpa existing = markTypeManager.getNPSMarkType();

		if (existing != null) {
			log.info("Marks for NPS exist in the system. Skipping.");
			return;
		}

		// Only the eleven numeric names are checked, not "skip".
		boolean npsMarkNamesUnused = !isMarkNamesInUse(getNpsMarkNames());
		if (npsMarkNamesUnused) {
			log.info("Adding Mark Type: NPS");

			// Create the mark type and store it in DB.
			MarkTypeJpa npsMarkType = MarkTypeJpa.createNPSMarkType();
			// Gives the new type an empty mark list before it is stored.
			npsMarkType.setMarks(new ArrayList<MarkJpa>());
			markTypeManager.createMarkType(npsMarkType);

			makeNPSMarks();
		} else {
			log.warn(
					"At least one of the names for the marks in  Mark Type NPS is used by some other Mark Type. Skipping.");
		}
	}

	/**
	 * Stops at the first name reported as already created.
	 */
	private boolean isMarkNamesInUse(List<String> markNames) throws QException {
		for (String markName : markNames) {
			if (markTypeManager.isMarkCreated(markName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Package-private builder that only sets fields; nothing is persisted here.
	 */
	MarkJpa createMark(Integer code, String name, MarkTypeJpa markType) {
		MarkJpa mark = new MarkJpa();
		mark.setCode(code);
		mark.setName(name);
		mark.setMarkType(markType);

		return mark;
	}

	private void makeOutcomeMarktype() throws QException {
		MarkTypeJpa existing = markTypeManager.getOutcomeMarkType();

		if (existing == null) {
			log.info("Adding Mark type: Outcome");
			MarkTypeJpa markType = MarkTypeJpa.createOutcomeMarkType();
			markTypeManager.createMarkType(markType);
		} else {
			log.info("Mark type Outcome exist in the system. Skipping.");
		}
	}
}
