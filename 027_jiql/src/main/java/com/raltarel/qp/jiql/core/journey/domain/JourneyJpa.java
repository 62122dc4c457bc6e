package com.raltarel.qp.jiql.core.journey.domain;

public class JourneyJpa {
}
