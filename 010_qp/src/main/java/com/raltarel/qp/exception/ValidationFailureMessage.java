package com.raltarel.qp.exception;

public class ValidationFailureMessage {
}
