/*
 * Orders device types by screen area, width times height, so sorting with it puts the smallest
 * screens first.
 */
package com.raltarel.qp.surfaceexplorer.util;

import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;

import java.util.Comparator;

/**
 * This is Screen Width * Height Comparator for Device Types
 */
public class DeviceScreenSizeComparator implements Comparator<SurfaceDeviceTypeDto> {

    @Override
    public int compare(SurfaceDeviceTypeDto o1, SurfaceDeviceTypeDto o2) {
        int o1Size = o1.getScreenWidth() * o1.getScreenHeight();
        int o2Size = o2.getScreenWidth() * o2.getScreenHeight();

        // E.g. 100x200 (20000) against 150x150 (22500) returns a negative value, so the first
        // sorts before the second.
        return o1Size - o2Size;
    }


}
