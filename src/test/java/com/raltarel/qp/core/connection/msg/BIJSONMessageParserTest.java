/*
 * Round-trips commands, events, typed results and errors through BIJSONMessageParser in both
 * encodings it names. buildMessage wraps a body with an id, buildPacket turns the message into a
 * packet, and getMessage parses the packet back. The encoding only matters between buildPacket and
 * getMessage, and the packet's class shows which wire form was used. A raw JSON string also checks
 * how an error that carries only text is read.
 */
package com.raltarel.qp.core.connection.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.Test;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class BIJSONMessageParserTest {

    /**
     * The same parser instance, built for the given encoding, both writes and reads the packet, so
     * both ends always agree on the encoding.
     */
    private static Message roundTrip(String encoding, Message message) throws Exception {
        BIJSONMessageParser parser = new BIJSONMessageParser(encoding);
        Serializable packet = parser.buildPacket(message);
        // A BSON packet must be a byte array, and any other encoding a String.
        assertTrue(BIJSONMessageParser.BSON_ENCODING.equals(encoding) ? packet instanceof byte[] : packet instanceof String);
        return parser.getMessage(packet);
    }

    @Test
    public void aCommandWithItsParametersSurvivesTheWireInJsonAndBson() throws Exception {
        for (String encoding : new String[] { BIJSONMessageParser.JSON_ENCODING, BIJSONMessageParser.BSON_ENCODING }) {
            QPCommand command = new QPCommand("branchGet", CommandType.QAGENT_MANAGER);
            command.setParameter("branchId", 12);
            command.setParameter("name", "North");
            // buildMessage is called on a parser made with the no-argument constructor, and the
            // message id 7 must reappear from getId after the trip.
            Message back = roundTrip(encoding, new BIJSONMessageParser().buildMessage(command, 7));
            assertEquals(7, back.getId());
            Command c = (Command) back.getBody();
            assertEquals(CommandType.QAGENT_MANAGER, c.getCommandType());
            assertEquals("branchGet", c.getCommand());
            assertEquals(12, ((Number) c.getParameter("branchId")).intValue());
            // The encoding is the assertion message, so a failure shows which pass of the loop
            // broke.
            assertEquals(encoding, "North", c.getParameter("name"));
        }
    }

    @Test
    public void anEventAndATypedResponseAreRestored() throws Exception {
        // The unit id is given as a long and must come back as Long 5.
        QPEvent event = new QPEvent("VISIT_CREATE", EventType.DEVICE, 5L, "2026-01-02T10:00:00");
        Event e = (Event) roundTrip(BIJSONMessageParser.JSON_ENCODING, new BIJSONMessageParser().buildMessage(event)).getBody();
        assertEquals("VISIT_CREATE", e.getEventName());
        assertEquals(EventType.DEVICE, e.getEventType());
        assertEquals(Long.valueOf(5), e.getUnitId());

        Message response = roundTrip(BIJSONMessageParser.JSON_ENCODING,
                new BIJSONMessageParser().buildMessage(new QPResult("ok", ResultType.STRING), 3));
        assertEquals(ResultType.STRING, ((QPResult) response.getBody()).getResultType());
        assertEquals("ok", ((QPResult) response.getBody()).getResult());
    }

    @Test
    public void anEventKeepsTheTimeItWasRaisedAt() throws Exception {
        // A time stamp with milliseconds and a zone offset must come back as the identical string,
        // not re-formatted.
        QPEvent event = new QPEvent("VISIT_CREATE", EventType.DEVICE, 5L, "2026-01-02T10:00:00.000+0100");
        Event e = (Event) roundTrip(BIJSONMessageParser.JSON_ENCODING, new BIJSONMessageParser().buildMessage(event)).getBody();
        assertEquals("2026-01-02T10:00:00.000+0100", e.getEventTime());
    }

    @Test
    public void anErrorKeepsItsCodeOrBecomesARemoteError() throws Exception {
        Message error = roundTrip(BIJSONMessageParser.JSON_ENCODING,
                new BIJSONMessageParser().buildMessage(new QException(QExceptionCode.E1104, "ann"), 4));
        // A QException keeps its numeric code 1104 after the trip.
        assertEquals(1104, ((QException) error.getBody()).getErrorCode());
        // A raw packet of type X with id 4 and only a text is turned into a QException with code
        // E3050.
        Message remote = new BIJSONMessageParser().getMessage("{\"M\":\"X\",\"N\":4,\"X\":\"agent down\"}");
        assertEquals(QExceptionCode.E3050, ((QException) remote.getBody()).getQExceptionCode());
    }
}
