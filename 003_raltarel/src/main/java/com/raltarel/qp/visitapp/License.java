package com.raltarel.qp.visitapp;

public class License {
}
