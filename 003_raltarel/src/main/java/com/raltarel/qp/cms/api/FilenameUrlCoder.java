package com.raltarel.qp.cms.api;

public class FilenameUrlCoder {
}
