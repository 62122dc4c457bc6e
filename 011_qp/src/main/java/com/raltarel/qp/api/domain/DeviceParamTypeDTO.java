/*
 * Kinds a DeviceParamDTO value can have; the constants Integer, Double and String shadow java.lang
 * names here.
 */
package com.raltarel.qp.api.domain;

public enum DeviceParamTypeDTO {
    Integer, Double, String, IdCode, SubIdCode, SurfaceApplication
}
