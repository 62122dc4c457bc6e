package com.raltarel.qp.core.config.api.dto;

public class BranchHierarchyItemDto {
}
