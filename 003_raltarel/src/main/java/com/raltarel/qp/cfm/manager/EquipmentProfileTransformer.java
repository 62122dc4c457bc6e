package com.raltarel.qp.cfm.manager;

public class EquipmentProfileTransformer {
}
