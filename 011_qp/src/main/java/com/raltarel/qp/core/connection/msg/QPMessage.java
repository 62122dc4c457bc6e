/*
 * Holds one message's id, type, optional content type and body in plain mutable fields. The build
 * methods fill it through the constructors, while the parser fills it field by field through the
 * setters. Ids are kept as Integer, and toString renders a JSON-like summary that the parser
 * includes in its error text.
 */
package com.raltarel.qp.core.connection.msg;

import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class QPMessage implements Message {

	private Integer messageId;
	private MessageType messageType;
	private Serializable body;
    private String contentType;
	
	public QPMessage() {
	}
	
	/**
	 * The id is converted through toString and parseInt, so a Long 12 becomes 12. Text that is not
	 * a number, or a value outside the int range, throws NumberFormatException.
	 */
	public QPMessage(Serializable messageId, MessageType messageType, Serializable body) {
		if (messageId!=null){
			this.messageId = Integer.parseInt(messageId.toString());
		}
		this.messageType = messageType;
		this.body = body;
	}

    public QPMessage(Serializable messageId, MessageType messageType, String contentType, Serializable body) {
        this(messageId, messageType, body);
        this.contentType = contentType;
    }
	
	/**
	 * Returns an Integer, or null when no id was set.
	 */
	public Serializable getId() {
		return this.messageId;
	}
	

	public void setId(int messageId) {
		this.messageId = messageId;
	}

	public MessageType getType() {
		return this.messageType;
	}
	
	public void setType(MessageType messageType) {
		this.messageType = messageType;
	}
	
	public Serializable getBody() {
		return this.body;
	}
	
	public void setBody(Serializable body) {
		this.body = body;
	}
	
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
	
    /**
     * Strings are wrapped in quotes as they are, without escaping. Numbers, booleans, lists and
     * maps use their own toString. Any other body, such as a byte[], an exception or an event, is
     * shown as a placeholder.
     */
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("{ ")
    	.append('"').append("id").append('"').append(':').append(this.messageId).append(", ")
    	.append('"').append("type").append('"').append(':').append('"').append(this.messageType).append('"').append(", ");
    	
    	if(contentType!=null){
    		sb.append('"').append("contentType").append('"').append(':').append('"').append(this.contentType).append('"').append(", ");
    	}
    	sb.append('"').append("body").append('"').append(':');
    	if(body == null){
    		sb.append("null");
    	}else if (body instanceof String){
    		sb.append('"').append(body).append('"');
    	} else if (body instanceof Number){
    		sb.append(body);
    	} else if (body instanceof Boolean){
    		sb.append(body);
    	} else if (body instanceof List){
    		sb.append(body);
    	} else if (body instanceof Map){
    		sb.append(body);
    	}else {
    		sb.append("{--byte encoded data--}");
    	}
    	sb.append(" }");
    	return sb.toString();
    }
	
}
