package com.raltarel.qp.core.api.se;

public class Surface {
}
