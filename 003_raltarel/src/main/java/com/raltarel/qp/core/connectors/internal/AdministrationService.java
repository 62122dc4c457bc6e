/*
 * Holds the shared root path that BranchAdministrationService mounts its resources under.
 */
package com.raltarel.qp.core.connectors.internal;

public interface AdministrationService {    
    String PATH = "/adm";        
}
