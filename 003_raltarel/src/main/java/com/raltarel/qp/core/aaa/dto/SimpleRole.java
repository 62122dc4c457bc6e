package com.raltarel.qp.core.aaa.dto;

public class SimpleRole {
}
