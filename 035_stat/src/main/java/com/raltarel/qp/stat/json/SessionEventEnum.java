/*
 * Maps session events to integer codes from 1 to 5.
 */
package com.raltarel.qp.stat.json;

public enum SessionEventEnum
{
    SESSION_START,
    SESSION_START_TRANSACTION,
    SESSION_END_TRANSACTION,
    SESSION_WRAPUP,
    SESSION_END;

    /**
     * Codes follow declaration order, so each equals its ordinal plus one; SESSION_WRAPUP, for
     * example, gives 4. An unlisted constant gives 0.
     */
    public static int fromValue(SessionEventEnum event) {
        switch(event) {
            case SESSION_START: return 1;
            case SESSION_START_TRANSACTION: return 2;
            case SESSION_END_TRANSACTION: return 3;
            case SESSION_WRAPUP: return 4;
            case SESSION_END: return 5;
            default: return 0;
        }
    }
}
