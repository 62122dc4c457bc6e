package com.raltarel.qp.core.agent;

public enum Domains {
}
