package com.raltarel.httpfilter;

public class CrossSiteRequestForgeryFiltering {
}
