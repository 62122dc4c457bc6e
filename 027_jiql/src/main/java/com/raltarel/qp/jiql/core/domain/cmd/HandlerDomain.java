/*
 * Handler domains; the template cleanup never deletes SURFACE handlers.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

public enum HandlerDomain {
    DEVICE, UNIT, CFM, SURFACE
}
