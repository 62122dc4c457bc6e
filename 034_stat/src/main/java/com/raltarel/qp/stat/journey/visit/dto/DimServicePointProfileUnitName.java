package com.raltarel.qp.stat.journey.visit.dto;

/**
 * This dimension includes all "service point" profile unit values from Journey Designer
 * 
 */
public class DimServicePointProfileUnitName extends BaseProfileUnitName {
}
