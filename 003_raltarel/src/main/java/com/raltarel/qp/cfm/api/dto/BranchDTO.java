package com.raltarel.qp.cfm.api.dto;

public class BranchDTO {
}
