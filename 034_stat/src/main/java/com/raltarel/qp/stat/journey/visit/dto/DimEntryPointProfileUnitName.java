package com.raltarel.qp.stat.journey.visit.dto;

/**
 * This dimension includes all "entry point" profile unit values from Journey Designer
 * 
 */
public class DimEntryPointProfileUnitName extends BaseProfileUnitName {

}
