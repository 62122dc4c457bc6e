/*
 * Accepts a filename when its lower-cased form ends with any configured suffix. Suffixes are
 * compared as given, so they must be lower case to match.
 */
package com.raltarel.qp.core.media;

import java.io.File;
import java.io.FilenameFilter;

public class MediaFilter implements FilenameFilter {
	
	private String[] acceptedMediaTypes;
	
	public MediaFilter(String[] acceptedMediaTypes) {
		this.acceptedMediaTypes = acceptedMediaTypes;
	}

	@Override
	public boolean accept(File dir, String filename) {
        // Null names are rejected before lower-casing.
        if (filename == null) return false;
        
        for (String suffix : acceptedMediaTypes) {
            if (filename.toLowerCase().endsWith(suffix)) {
                return true;
            }
        }
        
        return false;
	}
}
