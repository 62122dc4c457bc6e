package com.raltarel.qp.api.domain;

public class Unit {
}
