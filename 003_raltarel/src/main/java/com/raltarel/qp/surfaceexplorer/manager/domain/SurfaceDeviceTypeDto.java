package com.raltarel.qp.surfaceexplorer.manager.domain;

public class SurfaceDeviceTypeDto {
}
