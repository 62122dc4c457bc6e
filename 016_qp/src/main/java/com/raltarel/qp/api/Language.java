package com.raltarel.qp.api;

public class Language {
}
