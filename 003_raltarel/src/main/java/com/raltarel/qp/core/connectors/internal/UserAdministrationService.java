package com.raltarel.qp.core.connectors.internal;

public interface UserAdministrationService {
}
