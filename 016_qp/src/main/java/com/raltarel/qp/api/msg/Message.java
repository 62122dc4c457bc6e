/*
 * A serializable message with an id, a MessageType, a content type string and a serializable body.
 */
package com.raltarel.qp.api.msg;

import java.io.Serializable;

public interface Message extends Serializable {

    /**
     * @deprecated the id is an Integer sequence number; read it as such.
     */
    @Deprecated
    Serializable getId();

    MessageType getType();

    String getContentType();

    Serializable getBody();
}
