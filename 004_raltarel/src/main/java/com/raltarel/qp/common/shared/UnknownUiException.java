/*
 * Exception carrying the general system error key, with -1 as its code.
 */
package com.raltarel.qp.common.shared;

import com.raltarel.q.common.gwt.exception.QGwtException;

public class UnknownUiException extends QGwtException {

    public UnknownUiException() {
        super(CommonMessages.GENERAL_SYSTEM_ERROR, -1);
    }
}
