/*
 * Builds the CMS base address from media.cms.protocol, media.cms.ip and media.cms.port through the
 * two-argument getProperty, which returns defaults instead of failing before the properties are
 * loaded.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.jiql.core.SystemManager;

public class CommonPropertiesUtil {
    public static String getCmsServer(SystemManager systemManager) {
        String protocol = PropertiesUtil.getProperty("media.cms.protocol", "http");
        String ip = PropertiesUtil.getProperty("media.cms.ip", "127.0.0.1");
        String port = null;
        // An explicit media.cms.port wins either way; only the fallback differs, 8080 on the
        // central system and 18080 elsewhere.
        if (systemManager.isCentral()) {
            port = PropertiesUtil.getProperty("media.cms.port", "8080");
        } else {
            port = PropertiesUtil.getProperty("media.cms.port", "18080");
        }
        return protocol + "://" + ip + ":" + port;
    }
}
