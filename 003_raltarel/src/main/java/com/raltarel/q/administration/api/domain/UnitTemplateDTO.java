package com.raltarel.q.administration.api.domain;

public class UnitTemplateDTO {
}
