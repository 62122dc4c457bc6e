package com.raltarel.qp.usermgmt.api;

public class ApplicationModuleDTO {
}
