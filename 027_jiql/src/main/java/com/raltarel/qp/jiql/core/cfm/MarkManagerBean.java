/*
 * Serves mark and mark-type lookups by delegating each call directly to MarkDao or MarkTypeDao.
 * The DAOs are supplied through setters, which must run before any lookup. The branchId arguments
 * take no part in any query, so results are the same for every branch. Only getMark turns a
 * missing row into a QException; the other lookups return whatever the DAO gives.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cfm.MarkDao;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeJpa;

import java.util.List;

public class MarkManagerBean implements MarkManager {
	private MarkDao markDao;
	private MarkTypeDao markTypeDao;
	private SessionManager sessionManager;

	public MarkManagerBean() {
	}

	public void setMarkDao(MarkDao markDao) {
		this.markDao = markDao;
	}

	public void setMarkTypeDao(MarkTypeDao markTypeDao) {
		this.markTypeDao = markTypeDao;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	@Override
	public List<MarkJpa> getMarks(final Integer branchId, final Integer markTypeId)
			throws QException {
		// Marks are selected by type id alone; branchId is not passed to the DAO.
		List<MarkJpa> markJpaList = markDao.findByMarkType(markTypeId);
		
		
		return markJpaList;
	}

	@Override
	public List<MarkTypeJpa> getMarkTypes(final Integer branchId)
			throws QException {
		return markTypeDao.getAll();
	}

	@Override
	public MarkJpa getMark(final Integer markId) throws QException {

		MarkJpa markJpa = (MarkJpa) markDao.findById(markId);
		if (markJpa == null) {
			// A missing mark becomes QExceptionCode.E8085 with the requested id as its single
			// message argument.
			throw new QException(QExceptionCode.E8085, new String[] {
					markId.toString() });
		}
		return markJpa;
	}

	@Override
	public MarkJpa getMarkByCode(String markTypeName, final Integer code) throws QException {

		List<MarkTypeJpa> markTypes = markTypeDao.findByName(markTypeName);
		// The name lookup can return several types. Only the origId of the first one is used, so
		// the mark code is resolved against that type.
		return markDao.getByTypeAndCode(markTypes.get(0).getOrigId(), code);
	}

	@Override
	public MarkJpa getMarkByCode(Integer markTypeOrigId, final Integer code) throws QException {

		return markDao.getByTypeAndCode(markTypeOrigId, code);
	}

	
	
	@Override
	public List<MarkJpa> getMarks(List<Integer> markIdList) throws QException {
		
		return markDao.getMarksByIds(markIdList);
	}

	@Override
	public MarkJpa getMarkByName(String markName) throws QException {
		List<MarkJpa> marks = markDao.findByName(markName);
		// Returns the first of possibly several marks with the name, or null when there are none.
		if(marks.size() > 0) {
			return marks.get(0);
		}
		return null;
	}

}
