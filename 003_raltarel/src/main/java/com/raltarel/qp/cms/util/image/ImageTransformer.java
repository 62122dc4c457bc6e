package com.raltarel.qp.cms.util.image;

public interface ImageTransformer {
}
