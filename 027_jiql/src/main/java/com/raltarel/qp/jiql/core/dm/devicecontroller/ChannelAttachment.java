/*
 * Records whether data on a channel is treated as binary or as text; binary is the default until
 * setEncoding changes it.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

public class ChannelAttachment {
	enum Encoding {
			BINARY,
			TEXT,
	}

	private Encoding encoding = Encoding.BINARY;

	public boolean isBinaryEncoding() {
		return Encoding.BINARY.equals(encoding);
	}

	public boolean isTextEncoding() {
		return Encoding.TEXT.equals(encoding);
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}
}
