/*
 * Serves media bytes from the content store for the requesting device's unit template.
 * Device-bound copies are made by getDeviceResource, each sharing the CMSManager. getBytes builds
 * a /unit/templates path from the device's template and a normalised relative media path. It must
 * run on such a copy, because the shared instance has no device.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.CMSDeviceResource;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;

import java.util.ArrayDeque;
import java.util.Deque;

public class CMSDeviceResourceBean extends AbstractDeviceResource implements CMSDeviceResource {

    /**
     * Shared by every per-device copy; it is set on the original and copied in getDeviceResource.
     */
    private CMSManager cms;

    @Override
    public byte[] getBytes(String mediaResource) throws QException {
        // Strip everything from the first "#" on.
        String unitTemplate = device.getUnit().getTemplate();
        int hashIndex = unitTemplate.indexOf('#');
        // A '#' at index 0 leaves the template whole, since only positive indexes are stripped.
        // For example, "basic#2" becomes "basic" and the path becomes "/unit/templates/basic/…".
        if (hashIndex > 0) {
            unitTemplate = unitTemplate.substring(0, hashIndex);
        }
        StringBuilder sb = new StringBuilder("/unit/templates")
                .append('/').append(unitTemplate)
                .append('/').append(resolveWithinTemplate(mediaResource));
        return cms.getMedia(sb.toString());
    }

    /**
     * Splits on '/' or '\', drops empty and "." segments, and pops one segment for each "..". A
     * ".." with nothing to pop throws IllegalArgumentException. For example, "img/./../logo.png"
     * gives "logo.png", while "../x" throws. An empty input gives "".
     */
    private static String resolveWithinTemplate(String mediaResource) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : mediaResource.split("[/\\\\]")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (segments.isEmpty()) {
                    throw new IllegalArgumentException("Media resource is outside of the unit template folder: " + mediaResource);
                }
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(segment);
        }
        return path.toString();
    }

    @Override
    public boolean isDeviceRequired() {
        return true;
    }

    /**
     * A new instance per device, so the device field is never shared between requests for
     * different devices.
     */
    @Override
    public AbstractDeviceResource getDeviceResource(DeviceJpa device) {
        CMSDeviceResourceBean clone = new CMSDeviceResourceBean();
        clone.setCms(cms);
        clone.device = device;
        return clone;
    }

    public void setCms(CMSManager cms) {
        this.cms = cms;
    }
}
