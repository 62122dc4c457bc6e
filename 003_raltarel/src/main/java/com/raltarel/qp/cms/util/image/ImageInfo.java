package com.raltarel.qp.cms.util.image;

public class ImageInfo {
}
