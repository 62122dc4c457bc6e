/*
 * Gates calls taking an AspectJ ProceedingJoinPoint. For targets implementing
 * SurfaceApplicationAccessOnly, it waits for the caller's address to appear in
 * ConnectedSurfaceApplicationRegistry, refuses the call with E1150 otherwise, and binds an
 * anonymous Shiro subject naming the caller's unit for the duration of the call. Other targets
 * proceed untouched.
 */
package com.raltarel.qp.jiql.core.connectors.internal;

import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.devicecontroller.ConnectedSurfaceApplicationRegistry;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalhostAccessCheckInterceptor {

    private Logger log = LoggerFactory.getLogger(LocalhostAccessCheckInterceptor.class);
    private DeviceManager deviceManager;
    /**
     * Number of one-second waits allowed for the address to register.
     */
    private static final int RETRIES = 2;

    public Object check(ProceedingJoinPoint call) throws Throwable {

        Object target = call.getTarget();

        ThreadState threadState = null;
        if (target instanceof SurfaceApplicationAccessOnly) {
            String remoteAddr = ((SurfaceApplicationAccessOnly) target).getRemoteAddr();

            int retries = 0;

            // wait for the surface application to be registered
            while (!ConnectedSurfaceApplicationRegistry.getInstance().contains(remoteAddr) && retries < RETRIES) {
                // Registration is checked before each sleep, so an address that never registers
                // costs two seconds: the checks at retries 0 and 1 fail, and the loop then stops
                // on the counter.
                retries++;
                Thread.sleep(1000);
            }

            // The loop ended on the counter, with no lookup after the last sleep.
            if (retries >= RETRIES) {
                throw new QException(QExceptionCode.E1150, new String[]{remoteAddr});
            }

            Long deviceIdForIp = ConnectedSurfaceApplicationRegistry.getInstance().getDeviceIdForIp(remoteAddr);

            Device d = null;

            // A negative registry id skips deviceManager and uses an in-memory device instead.
            if (deviceIdForIp < 0) {
                d = createDummyAnonymousDevice();
            }
            else {
                d = deviceManager.getDevice(deviceIdForIp);
            }

            // For example, unit id "abc" with key 7 gives the host "abc:7".
            String host = d.getUnit().getUnitId() + ":" + d.getUnit().getId();

            Subject subject = SecurityUtil.createAnonymousSecuritySubject(host);
            log.debug("Binding anonymous subject with host \"{}\" to thread : \"{}\")", host, Thread.currentThread().getName());
            // The restore in finally puts back the thread's previous state even when proceed
            // throws.
            threadState = new SubjectThreadState(subject);
            threadState.bind();
        }
        try {
            return call.proceed();
        } finally {
            if (threadState != null) {
                threadState.restore();
            }
        }
    }

    /**
     * The controller gets id -1 and a unit whose unitId is "anonymous", but the unit's own id is
     * never set.
     */
    private Device createDummyAnonymousDevice() {
        DeviceControllerJpa anon = new DeviceControllerJpa();

        anon.setId(-1l);
        UnitJpa unit = new UnitJpa();
        unit.setUnitId("anonymous");

        anon.setUnit(unit);

        Device d = anon;

        return d;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

}
