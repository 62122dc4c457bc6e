package com.raltarel.qp.core.domain.lang;

public class LanguageDto {
}
