/*
 * Static helpers that turn the string payload of a QPResult into bound XML objects, and that
 * notify a DeviceManager of a media update for a branch. Both parsers cast the result to String,
 * encode it as UTF-8 bytes and pass it to XmlUtil.xml2Java with the target class. Any parse or
 * encoding failure is logged and rethrown as a QException with code E1343. The event sender does
 * not pass on handler failures; it only logs them at debug level.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.JiqlBranchInfoListXml;
import com.raltarel.qp.core.xml.qagent.v2.ConfigurationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManagerUtil {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationManagerUtil.class);

	public static ConfigurationXmlV2 getConfigurationXmlV2(QPResult result) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("ENTER - getConfigurationXmlV2");
		}
		ConfigurationXmlV2 configurationXml = null;
		// The payload must be a String holding the XML; any other type fails here with a
		// ClassCastException before parsing starts.
		String xml = (String) result.getResult();

		if (log.isDebugEnabled())
			log.debug("XML to be parsed: " + xml);

		XmlUtil parser = new XmlUtil();
		try {

			configurationXml = parser.xml2Java(new ByteArrayInputStream(xml.getBytes("UTF-8")),
					ConfigurationXmlV2.class);

		} catch (QException e) {
			log.error(e.getMessage());
			// Keeps the original exception as the cause and passes "Init" and its message as
			// message arguments, so callers get one error code for parse and encoding failures
			// alike.
			throw new QException(e, "QPCore", QExceptionCode.E1343, new String[] { "Init", e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
			throw new QException(e, "QPCore", QExceptionCode.E1343, new String[] { "Init", e.getMessage() });
		}
		return configurationXml;
	}

	public static JiqlBranchInfoListXml getJiqlBranchInfoListXml(QPResult result) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("ENTER - getJiqlBranchInfoListXml");
		}
		JiqlBranchInfoListXml infoListXml = null;
		String xml = (String) result.getResult();

		if (log.isInfoEnabled())
			log.info("XML to be parsed: " + xml);

		XmlUtil parser = new XmlUtil();
		try {

			infoListXml = parser.xml2Java(new ByteArrayInputStream(xml.getBytes("UTF-8")),
					JiqlBranchInfoListXml.class);

		} catch (QException e) {
			log.error(e.getMessage());
			throw new QException(e, "QPCore", QExceptionCode.E1343, new String[] { "Init", e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
			throw new QException(e, "QPCore", QExceptionCode.E1343, new String[] { "Init", e.getMessage() });
		}
		return infoListXml;
	}

	/**
	 * Send a QPEvent event to the DeviceManager to handle media for the branch
	 * 
	 * @param deviceManager
	 * @param branchId
	 */
	public static final void sendDeviceManagerMediaUpdatedEvent(DeviceManager deviceManager, Integer branchId) {
		try {
			// The branch goes with the event as the "branchId" parameter, under the QAGENT event
			// type.
			QPEvent resetEvent = new QPEvent("MEDIA_UPDATED", EventType.QAGENT);
			resetEvent.setParameter("branchId", branchId);
			deviceManager.handleEvent(resetEvent);
			
		} catch (QException e) {
			if (log.isDebugEnabled()) {
				log.debug(
						"DeviceManager experienced an error when handling RESET for branch : " + branchId,
						QException.getQPStackTrace(e));
			}		
		}
	}

}
