package com.raltarel.qp.core.agent;

/**
 * This class identifies a command by a token.
 *
 * The token is a two-part key: a prefix and a sequence number.
 *  <p> The syntax of a token being:
 *      &lt;prefix&gt;-&lt;sequenceNumber&gt;
 *  <p> This means that a prefix "agent97" will give tokens such as:
 *      agent97-1, agent97-2, agent97-3 etc...
 */
public class CommandToken {

    public static final String TOKEN_SEPARATOR = "-";
    private final String PREFIX;
    private final Integer SEQUENCE_NUMBER;
    private final String TOKEN_ID; // the identification token

    /**
     * The token text is built once here, so prefix and number cannot drift from it later.
     */
    public CommandToken(String prefix, Integer sequenceNumber) {
        PREFIX = prefix;
        SEQUENCE_NUMBER = sequenceNumber;
        TOKEN_ID = generateTokenId(prefix, sequenceNumber); // the complete generated token
    }

    public boolean hasTokenId() {
        return TOKEN_ID != null && !TOKEN_ID.trim().isEmpty();
    }

    private String generateTokenId(String prefix, Integer sequenceNumber) {
        // "agent97" and 5 give "agent97-5"; a null prefix or number is concatenated as the text
        // "null", e.g. "null-3".
        return prefix + TOKEN_SEPARATOR + sequenceNumber;
    }

    public String getTokenId() {
        return this.TOKEN_ID;
    }

    public String getPrefix() {
        return this.PREFIX;
    }

    public Integer getSequenceNumber() {
        return this.SEQUENCE_NUMBER;
    }
}
