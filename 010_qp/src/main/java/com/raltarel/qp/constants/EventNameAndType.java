package com.raltarel.qp.constants;

public class EventNameAndType {
}
