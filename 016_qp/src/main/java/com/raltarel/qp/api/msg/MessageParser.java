/*
 * Builds a Message from an Event, a Command, a Result or a QException, and converts between a
 * Message and a packet in both directions. Commands, results and errors take a messageId; events
 * take none. isBinaryEncoding tells whether the packets are binary.
 */
package com.raltarel.qp.api.msg;

import java.io.Serializable;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

/**
 * Turns messages into packets for the wire and back.
 */
public interface MessageParser {

    Serializable buildPacket(Message message) throws QException;

    Message getMessage(Serializable packet) throws QException;

    Message buildMessage(Event event) throws QException;

    Message buildMessage(Command command, Integer messageId) throws QException;

    Message buildMessage(Result result, Integer messageId) throws QException;

    Message buildMessage(QException exception, Integer messageId) throws QException;

    boolean isBinaryEncoding();
}
