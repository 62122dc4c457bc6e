/*
 * Maps each message kind to one character and back again.
 */
package com.raltarel.qp.api.msg;

/**
 * The kinds of messages. The value is the character that names the kind on the wire.
 */
public enum MessageType {
    COMMAND('C'),
    RESPONSE('R'),
    EVENT('E'),
    ERROR('X'),
    ACK('A'),
    HEARTBEAT('H'),
    INIT('I'),
    GENERIC('G');

    private final char value;

    MessageType(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * The message type named by the character.
     *
     * @throws IllegalArgumentException for a character that names no type
     */
    public static MessageType valueOf(char value) {
        // A linear search over the constants. This overload takes a char, so it sits beside the
        // enum's own valueOf(String), which matches constant names instead; for example 'R' gives
        // RESPONSE, while 'Z' throws.
        for (MessageType messageType : values()) {
            if (messageType.value == value) {
                return messageType;
            }
        }
        throw new IllegalArgumentException("No message type for '" + value + "'");
    }
}
