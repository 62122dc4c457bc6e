package com.raltarel.qp.validation.config;

public class ValidationConfigUnit {
}
