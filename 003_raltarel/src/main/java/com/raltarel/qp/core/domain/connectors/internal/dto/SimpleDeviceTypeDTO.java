package com.raltarel.qp.core.domain.connectors.internal.dto;

public class SimpleDeviceTypeDTO {
}
