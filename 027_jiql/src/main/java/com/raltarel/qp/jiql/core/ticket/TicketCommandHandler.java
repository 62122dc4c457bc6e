/*
 * Renders ticket print jobs: a TICKET command named "PRINT" carries an XML ticket template string
 * under the "template" parameter, which is unmarshalled into a TicketTemplateXmlV3 and then
 * rendered with the remaining parameters by a TicketRenderEngineV2. The engine is built on each
 * call with the CMS server path read from the injected SystemManager, so setSystemManager must run
 * before any command is handled. Every other command, and a PRINT whose template cannot be
 * encoded, ends with a null result.
 */
package com.raltarel.qp.jiql.core.ticket;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplateXmlV3;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.util.CommonPropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TicketCommandHandler implements CommandHandler {

	private final static Logger log = LoggerFactory.getLogger(TicketCommandHandler.class);

	private SystemManager systemManager;

	@Override
	public Result handleCommand(Command command, Object caller) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Received command [{}].", command);
		}
		switch (command.getCommandType()) {
		case TICKET:
			// Only "PRINT" is acted on; any other TICKET command leaves the switch and gets null.
			if (command.getCommand().equals("PRINT")) {
				QPCommand cmd = (QPCommand) command;
				Map<String, Serializable> parameters = cmd.getParameters();
				// The template must be stored as a String; a value of another type throws
				// ClassCastException here.
				String xml = (String) parameters.get("template");
				XmlUtil xmlUtil = new XmlUtil();
				try {
					TicketTemplate template = xmlUtil.xml2Java(new ByteArrayInputStream(xml.getBytes("UTF-8")),
							TicketTemplateXmlV3.class);
					// The template is taken out of the map so that the render engine receives only
					// the other entries as ticket parameters.
					parameters.remove("template");
					
					TicketRenderEngineV2 engine = new TicketRenderEngineV2(getCmsServerPath());
					// The cast relies on renderTicket returning an ArrayList of rendered ticket
					// byte arrays.
					ArrayList<byte[]> tickets = (ArrayList<byte[]>) engine.renderTicket(template, parameters);
					return new QPResult(tickets);

				} catch (UnsupportedEncodingException e) {
					// The failure is only printed, so control reaches the break and the caller
					// gets null.
					e.printStackTrace();
				}

			}
			break;
		default:
			if (log.isDebugEnabled()) {
				log.debug("We Don't Serve Their Kind Here! Your [{}] command has to wait outside", command.getCommand());
			}
			break;
		}

		return null;
	}

	/**
	 * Gets the path to the cms server.
	 * 
	 * @return Path to cms server.
	 */
	private String getCmsServerPath() {
		// The path is looked up on every call, so a null systemManager fails only when a ticket is
		// printed.
		return CommonPropertiesUtil.getCmsServer(systemManager);
	}

	@Autowired
	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}
}
