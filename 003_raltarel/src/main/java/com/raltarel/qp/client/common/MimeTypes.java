package com.raltarel.qp.client.common;

public class MimeTypes {
}
