/*
 * Declares a device resource whose one operation returns a file's raw content as bytes, given its
 * path.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.exception.QException;

public interface CMSDeviceResource extends DeviceResource {
	
	public byte[] getBytes(String filePath) throws QException; 

}
