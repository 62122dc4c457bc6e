/*
 * Contract for bringing an agent's widgets in line with central's versions.
 */
package com.raltarel.qp.jiql.core.cm.content;

import java.util.Map;

public interface SyncWidgetFilesManager {
    
    void syncWidgets(Map<String, String> centralWidgetVersions);

}
