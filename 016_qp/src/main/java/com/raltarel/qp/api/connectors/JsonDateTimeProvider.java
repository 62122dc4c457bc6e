package com.raltarel.qp.api.connectors;

public class JsonDateTimeProvider {
}
