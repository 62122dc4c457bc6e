package com.raltarel.qp.core.common;

public class PeriodicLogMessage {
}
