package com.raltarel.qp.cache;

public class QPCacheFactory {
}
