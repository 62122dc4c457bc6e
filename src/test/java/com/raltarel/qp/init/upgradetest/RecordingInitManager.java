/*
 * Lets the init manager run without a real system manager. getSystemManager hands back a proxy
 * that reports the installed version given to the constructor and records each registration, while
 * createInitData and the upgrade steps in this package append to the shared static steps list.
 * Each constructor clears that list, so it holds only what the latest manager did.
 */
package com.raltarel.qp.init.upgradetest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.init.ApplicationInitManager;

/** An init manager whose upgrade steps live in this package; records what ran and what got registered. */
public class RecordingInitManager extends ApplicationInitManager {

    public static final List<String> steps = new ArrayList<String>();
    private final int installedVersion;

    public RecordingInitManager(int installedVersion) {
        this.installedVersion = installedVersion;
        steps.clear();
    }

    public void init() {
    }

    public void createInitData(Application application) {
        steps.add("init data");
    }

    protected SystemManager getSystemManager() {
        return (SystemManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SystemManager.class },
                (p, m, a) -> {
                    // Every other SystemManager method returns null, so calling one with a
                    // primitive return type would throw when the null is unboxed.
                    if ("getApplicationVersion".equals(m.getName())) return installedVersion;
                    if ("registerApplication".equals(m.getName())) steps.add("registered " + ((Application) a[0]).getVersion());
                    return null;
                });
    }
}
