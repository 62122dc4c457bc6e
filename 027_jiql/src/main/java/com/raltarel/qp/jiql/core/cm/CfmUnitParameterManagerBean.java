/*
 * Rewrites point-id parameters of a unit in place: first the unit's own parameters, then each
 * device's configuration parameters. A parameter typed ServicePoint, PresentationPoint or
 * EntryPoint has its comma-separated original ids replaced by the logic ids of the matching points
 * of the branch, read through the matching DAO. Other parameters are left as they are. The three
 * DAOs must be set through the setters before use.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfmUnitParameterManagerBean implements CfmUnitParameterManager {

	private static final Logger log = LoggerFactory.getLogger(CfmUnitParameterManagerBean.class);

	/**
	 * Each DAO is used only for parameters of its type, so a unit without such parameters is
	 * processed even when that DAO is unset.
	 */
	private EntryPointDao entryPointDao;
	private PresentationPointDao presentationPointDao;
	private ServicePointDao servicePointDao;

	/**
	 * @param entryPointDao
	 *            the entryPointDao to set
	 */
	public void setEntryPointDao(EntryPointDao entryPointDao) {
		this.entryPointDao = entryPointDao;
	}

	/**
	 * @param presentationPointDao
	 *            the presentationPointDao to set
	 */
	public void setPresentationPointDao(PresentationPointDao presentationPointDao) {
		this.presentationPointDao = presentationPointDao;
	}

	/**
	 * @param servicePointDao
	 *            the servicePointDao to set
	 */
	public void setServicePointDao(ServicePointDao servicePointDao) {
		this.servicePointDao = servicePointDao;
	}

	@Override
	public void updateUnitParameters(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Start to update unit parameters");
		}

		// Update unit parameters (not device parameters)
		List<JiqlUnitParameterXml> jiqlUnitParameterXmlList = jiqlUnitXml.getParameters();
		// A null parameter or device list throws NullPointerException in the for-each loop.
		for (JiqlUnitParameterXml jiqlUnitParameterXml : jiqlUnitParameterXmlList) {
			updateParameter(jiqlUnitParameterXml, branchJpa);
		}

		// Update device parameters
		updateUnitDeviceParameters(branchJpa, jiqlUnitXml);
	}

	protected void updateUnitDeviceParameters(BranchJpa branchJpa, JiqlUnitXml jiqlUnitXml) throws QException {
		List<JiqlDeviceXml> jiqlDeviceXmlList = jiqlUnitXml.getDevices();
		for (JiqlDeviceXml jiqlDeviceXml : jiqlDeviceXmlList) {
			updateDeviceParameters(branchJpa, jiqlDeviceXml);
		}
	}

	protected void updateDeviceParameters(BranchJpa branchJpa, JiqlDeviceXml jiqlDeviceXml) throws QException {
		// A device with no configuration list has nothing to rewrite and is skipped.
		if (jiqlDeviceXml.getConfiguration() == null) {
			return;
		}

		for (JiqlUnitParameterXml jiqlUnitParameter : jiqlDeviceXml.getConfiguration()) {
			updateParameter(jiqlUnitParameter, branchJpa);
		}
	}

	private void updateParameter(JiqlUnitParameterXml jiqlUnitParameter, BranchJpa branchJpa) throws QException {
		// Parameters with no type, or a type other than the three point kinds, keep their value.
		if (jiqlUnitParameter.getType() != null) {
			switch (jiqlUnitParameter.getType()) {
			case ServicePoint:
				updateServicePointIds(jiqlUnitParameter, branchJpa);
				break;
			case PresentationPoint:
				updatePresentationPointIds(jiqlUnitParameter, branchJpa);
				break;
			case EntryPoint:
				updateEntryPointIds(jiqlUnitParameter, branchJpa);
				break;
			default:
				break;
			}
		}
	}

	protected void updateServicePointIds(JiqlUnitParameterXml parameter, BranchJpa branchJpa) throws QException {

		List<ServicePointJpa> servicePointList = servicePointDao.getServicePoints(branchJpa.getId());

		// Starts empty, so an empty branch list, a null value or a blank value all write back an
		// empty string, replacing the old value.
		String values = "";

		if (servicePointList != null && servicePointList.size() > 0 && parameter.getValue() != null
				&& parameter.getValue().trim().length() > 0) {

			// Example: value "3,5" with service points mapping origId 3 to logicId 11 and origId 5
			// to logicId 12 gives "11,12"; an id with no matching point is dropped.
			String[] origIds = parameter.getValue().split(",");

			for (int i = 0; i < origIds.length; i++) {

				// Each id is passed exactly as split, so "3, 5" sends " 5" to parseInt, which
				// throws NumberFormatException.
				values = appendServicePointLogicId(values, origIds[i], servicePointList);
			}
		}
		parameter.setValue(values);
	}

	private String appendServicePointLogicId(String values, String origIdStr, List<ServicePointJpa> servicePointList) {

		// Every point is checked for each id, so the output follows the id order of the value, and
		// two points with the same origId both add their logic id.
		for (ServicePointJpa servicePoint : servicePointList) {
			// Skips empty entries such as the middle one in "3,,5".
			if (!origIdStr.equals("")) {

				if (servicePoint.getOrigId() == Integer.parseInt(origIdStr)) {

					// The comma is added only between ids, never before the first.
					if (values.equals("")) {
						values = values + servicePoint.getLogicId().toString();
					} else {
						values = values + "," + servicePoint.getLogicId();
					}
				}
			}
		}
		return values;
	}

	/**
	 * Same rewrite as for service points, using the branch's presentation points.
	 */
	protected void updatePresentationPointIds(JiqlUnitParameterXml parameter, BranchJpa branchJpa) throws QException {

		List<PresentationPointJpa> presentationPointList = presentationPointDao
				.getPresentationPoints(branchJpa.getId());

		String values = "";

		if (presentationPointList != null && presentationPointList.size() > 0 && parameter.getValue() != null
				&& parameter.getValue().trim().length() > 0) {

			String[] origIds = parameter.getValue().split(",");

			for (int i = 0; i < origIds.length; i++) {

				values = appendPresentationPointLogicId(values, origIds[i], presentationPointList);
			}
		}
		parameter.setValue(values);
	}

	/**
	 * Matches on origId and appends logicId exactly as appendServicePointLogicId does.
	 */
	private String appendPresentationPointLogicId(String values, String origIdStr,
			List<PresentationPointJpa> presentationPointList) {

		for (PresentationPointJpa presentationPointJpa : presentationPointList) {
			if (!origIdStr.equals("")) {

				if (presentationPointJpa.getOrigId() == Integer.parseInt(origIdStr)) {

					if (values.equals("")) {
						values = values + presentationPointJpa.getLogicId().toString();
					} else {
						values = values + "," + presentationPointJpa.getLogicId();
					}
				}
			}
		}
		return values;
	}

	/**
	 * Same rewrite as for service points, using the branch's entry points; an empty branch list
	 * likewise clears the value.
	 */
	protected void updateEntryPointIds(JiqlUnitParameterXml parameter, BranchJpa branchJpa) throws QException {

		List<EntryPointJpa> entryPointList = entryPointDao.getEntryPoints(branchJpa.getId());

		String values = "";

		if (entryPointList != null && entryPointList.size() > 0 && parameter.getValue() != null
				&& parameter.getValue().trim().length() > 0) {

			String[] origIds = parameter.getValue().split(",");

			for (int i = 0; i < origIds.length; i++) {

				values = appendEntryPointLogicId(values, origIds[i], entryPointList);
			}
		}
		parameter.setValue(values);
	}

	private String appendEntryPointLogicId(String values, String origIdStr, List<EntryPointJpa> entryPointList) {

		for (EntryPointJpa entryPoint : entryPointList) {
			if (!origIdStr.equals("")) {

				// getOrigId is compared to a parsed int, so the comparison is numeric.
				if (entryPoint.getOrigId() == Integer.parseInt(origIdStr)) {

					if (values.equals("")) {
						values = values + entryPoint.getLogicId().toString();
					} else {
						values = values + "," + entryPoint.getLogicId();
					}
				}
			}
		}
		return values;
	}
}
