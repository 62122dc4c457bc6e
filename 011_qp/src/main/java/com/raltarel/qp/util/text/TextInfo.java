package com.raltarel.qp.util.text;

public class TextInfo {
}
