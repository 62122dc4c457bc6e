/*
 * Fluent validator for operation profile ids: set the BranchProfileDao first, then chain checks,
 * each of which returns this.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

public class OperationProfileValidator {
    private BranchProfileDao branchProfileDao;

    public OperationProfileValidator setBranchProfileDao(BranchProfileDao branchProfileDao) {
        this.branchProfileDao = branchProfileDao;
        return this;
    }

    public OperationProfileValidator validateOperationProfileExists(Integer operationProfileId) throws QException {
        // A null id fails with validation error E5004 before any lookup.
        if (operationProfileId == null) {
            throw new QValidationException().addError("operationProfile.id", QExceptionCode.E5004, new Object[] { "Operation Profile ID" });
        }
        boolean found = false;
        try {
            found = (branchProfileDao.findById(operationProfileId) != null);
        } catch (QException e) {
            found = false;
        }
        if (!found) {
            throw new QException(QExceptionCode.E4000, new String[] { operationProfileId.toString() });
        }
        return this;
    }
}
