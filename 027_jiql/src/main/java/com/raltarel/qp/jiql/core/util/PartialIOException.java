/*
 * An IOException wrapper that keeps the original as its cause and carries a flag, read through
 * isPartialDownload.
 */
package com.raltarel.qp.jiql.core.util;

import java.io.IOException;

public class PartialIOException extends IOException{

	boolean partialDownload = false;

	public PartialIOException(boolean partialDownload, IOException ioe){
		super(ioe);
		this.partialDownload = partialDownload;
	}

	public boolean isPartialDownload() {
		return partialDownload;
	}


}
