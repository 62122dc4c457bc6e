package com.raltarel.qp.core.domain.cms;

public class ContentResourceDTO {
}
