/*
 * Tests the command and event registries. A command goes only to the first handler registered for
 * its type, and a type with no handler raises E3120 naming that type. An event reaches every
 * listener of its type, and a listener that throws doesn't stop the others.
 */
package com.raltarel.qp.core.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class CommandHandlerRegistryBeanTest {

    @Test
    public void aCommandGoesToTheFirstHandlerRegisteredForItsType() throws Exception {
        CommandHandlerRegistryBean registry = new CommandHandlerRegistryBean();
        // Registered by type name as a lambda that yields the handler; this first DAEMON handler
        // is the one expected to answer.
        registry.registerCommandHandler("DAEMON", () -> (command, caller) -> new QPResult("daemon:" + command.getCommand()));
        // A second handler for DAEMON, which must never be called.
        registry.registerCommandHandler("DAEMON", () -> (command, caller) -> new QPResult("second"));
        assertEquals("daemon:status", registry.notifyHandler(new QPCommand("status", CommandType.DAEMON)).getResult());
        try {
            // MEDIA has no handler, so the exception carries E3120 and the parameter list [MEDIA].
            registry.notifyHandler(new QPCommand("x", CommandType.MEDIA));
            fail();
        } catch (QException e) {
            assertEquals(QExceptionCode.E3120, e.getQExceptionCode());
            assertEquals("[MEDIA]", e.getParameters().toString());
        }
    }

    @Test
    public void everyListenerOfTheEventTypeHearsItEvenWhenOneFails() {
        EventListenerRegistryBean registry = new EventListenerRegistryBean();
        List<String> heard = new ArrayList<String>();
        // This DEVICE listener throws, yet the next one must still hear PRINT.
        registry.registerEventListener("DEVICE", () -> event -> { throw new QException(QExceptionCode.E1000); });
        registry.registerEventListener("DEVICE", () -> event -> heard.add(event.getEventName()));
        registry.registerEventListener("STAT", () -> event -> heard.add("stat"));
        registry.notifySubscriber(new QPEvent("PRINT", EventType.DEVICE));
        // SYS_CONFIG has no listener and raises nothing; the STAT listener hears neither event, so
        // only "PRINT" is recorded.
        registry.notifySubscriber(new QPEvent("NOBODY", EventType.SYS_CONFIG));
        assertEquals("[PRINT]", heard.toString());
    }
}
