/*
 * Supplies the parameter ids that both system parameter beans leave out of export and out of
 * deletion, building a new modifiable set of three keys on each call.
 */
package com.raltarel.qp.sysadm.config.export;

import java.util.HashSet;
import java.util.Set;

abstract class SystemParameterExportCommon {

    protected static Set<String> getParameterKeysExcludedFromExport() {
        Set<String> parameters = new HashSet<String>();

        parameters.add("license.licensee.name");
        parameters.add("license.serial.number");
        parameters.add("com.raltarel.qp.content.path");

        return parameters;
    }

}
