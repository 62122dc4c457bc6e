package com.raltarel.qp.customer.export.domain;

public class GenericCustomerExport {
}
