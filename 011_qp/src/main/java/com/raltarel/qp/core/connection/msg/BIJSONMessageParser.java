/*
 * Converts Message objects to and from a compact keyed document, written either as BSON bytes or
 * as JSON text depending on a per-instance encoding setting. buildPacket writes a header (an "M"
 * type character, an optional "N" id and an optional "T" content type) and then the body under a
 * field named after the same type character, handing the body to per-type writers that mostly end
 * in buildGenericToken. getMessage walks the token stream once, choosing a case by the first
 * character of each field name to fill a QPMessage, and then wraps response bodies in a QPResult.
 * The two Jackson factories are static and shared by every instance, while the encoding and date
 * pattern belong to each instance.
 */
package com.raltarel.qp.core.connection.msg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.ByteArrayBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.msg.Message;
import com.raltarel.qp.api.msg.MessageParser;
import com.raltarel.qp.api.msg.MessageType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIJSONMessageParser implements MessageParser {

	private static final Logger log = LoggerFactory.getLogger(BIJSONMessageParser.class);
	
    /**
     * Each call creates its own generator or parser from these factories, so instances share only
     * the factories themselves.
     */
    private static final BsonFactory bsonFactory = new BsonFactory();
    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * The parameter name for defining the date time format.
     */
    public static final String DATETIME_FORMAT = "DATETIME_FORMAT";

    /**
     * The parameter name for setting the message format
     */
    public static final String ENCODING = "ENCODING";

    public static final String BSON_ENCODING = "BSON";
    public static final String JSON_ENCODING = "JSON";

	/**
	 * setParserParameter can replace this pattern through DATETIME_FORMAT, and getParserParameter
	 * reports it; event timestamps in buildPacket are formatted through TimeUtilV2 instead.
	 */
	private SimpleDateFormat timeParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * The default is BSON, so a parser made with the no-argument constructor produces byte[]
	 * packets.
	 */
	private String encoding = BSON_ENCODING;
	private ObjectMapper  mapper = new ObjectMapper();
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	public BIJSONMessageParser() {}

    /**
     * Accepts only the exact, case-sensitive strings "JSON" or "BSON"; a null argument throws
     * NullPointerException from the first equals call.
     */
    public BIJSONMessageParser(String encoding) {
        if (!encoding.equals(JSON_ENCODING) && !encoding.equals(BSON_ENCODING)) {
            throw new IllegalArgumentException("Unknown encoding: " + encoding + ". Allowed values are: " + JSON_ENCODING + "," + BSON_ENCODING);
        } else {
            setParserParameter(ENCODING, encoding);
        }
    }
    
    /**
     * Unknown parameter names are ignored, and so is an ENCODING value other than the two
     * constants, which leaves the previous encoding in place. An invalid DATETIME_FORMAT pattern
     * throws IllegalArgumentException from SimpleDateFormat.
     */
    public void setParserParameter(String parameterName, String parameterValue) {
    	if (ENCODING.equals(parameterName) && 
    			(BSON_ENCODING.equals(parameterValue) || JSON_ENCODING.equals(parameterValue))) {
    		encoding = parameterValue;
    	} else {
    		if (DATETIME_FORMAT.equals(parameterName)) {
    			timeParser = new SimpleDateFormat(parameterValue);
    		}
    	}
    }
	
	/**
	 * Returns null for any name other than the two supported parameters.
	 */
	public String getParserParameter(String parameterName) {
		if (ENCODING.equals(parameterName)) {
			return encoding;
		} else {
			if (DATETIME_FORMAT.equals(parameterName)) {
				return timeParser.toPattern();
			} else {
				return null;
			}
		}
	}

    /**
     * Returns a String when the encoding is JSON and a byte[] when it is BSON. For example, a
     * message with id 7 and no content type starts as {"M":<type char>,"N":7,<type char>:<body>}.
     */
    public Serializable buildPacket(Message message) throws QException {

    	JsonGenerator gen = null;
    	ByteArrayBuilder  byteStream = null;
    	StringWriter stringWriter = null;
    	
    	try {
			if (BSON_ENCODING.equals(encoding)) {
	    		byteStream = new ByteArrayBuilder();
	    		gen = bsonFactory.createJsonGenerator(byteStream);
	    	} else {
	    		stringWriter = new StringWriter();
	    		gen = jsonFactory.createGenerator(stringWriter);
	    	}
	    	
	    	gen.writeStartObject();
	    	
	    	gen.writeFieldName("M");
	    	// The type goes out as a one-character string; getMessage turns it back with
	    	// MessageType.valueOf on charAt(0).
	    	gen.writeString(Character.toString(message.getType().getValue()));

	    	if (message.getId() != null) {
	    		gen.writeFieldName("N");
	    		// The id must be an Integer or this cast throws ClassCastException; QPMessage
	    		// stores ids only as Integer.
	    		gen.writeNumber((Integer) message.getId());
	    	}
	    	
	    	if (message.getContentType() != null) {
	    		gen.writeFieldName("T");
	    		gen.writeString(message.getContentType());
	    	}

	    	// The body field name repeats the type character, which is how the character switch in
	    	// getMessage sends the body to the matching parse method.
	    	gen.writeFieldName(Character.toString(message.getType().getValue()));
	    	switch (message.getType()) {
	    		case EVENT:
	    			buildEventMessageBody(gen, message.getBody());
	    			break;
	    		case COMMAND:
	    			buildCommandMessageBody(gen, message.getBody());
	    			break;
	    		case ERROR:
	    			buildErrorMessageBody(gen, message.getBody());
	    			break;
	    		case RESPONSE:
	    			buildResponseMessageBody(gen, message.getBody());
	    			break;
	    		case INIT:
	    			break;
	    		case HEARTBEAT:
	    			buildHeartBeatMessageBody(gen, message.getBody());
	    			break;
	    		case GENERIC:
	    			buildGenericMessageBody(gen, message.getBody());
	    			break;
	    		case ACK:
	    			buildAckMessage(gen, message.getBody());
	    			break;
	    	}
	    	
	    	// The output is flushed and closed before the buffer is read; otherwise buffered
	    	// output could be missing from the StringWriter or ByteArrayBuilder.
	    	gen.flush();
			gen.close();
			
		} catch (IOException e) {
			// I/O failures surface as the unchecked QRuntimeException, not as the declared
			// QException.
			throw new QRuntimeException("Could not build message header : " + e.getMessage());
		} 
    	
    	// Exactly one of the two buffers was created, chosen by the same encoding test as above.
    	return stringWriter != null ? stringWriter.getBuffer().toString() : byteStream.toByteArray();
    	
    }
    
    
	/**
	 * The body must be non-null, since its toString is called directly.
	 */
	private void buildAckMessage(JsonGenerator gen, Serializable body) throws IOException {
		gen.writeString(body.toString());
	}


	private void buildGenericMessageBody(JsonGenerator gen, Serializable body) throws IOException {
		buildGenericToken(gen, body);
	}


	/**
	 * Heartbeat bodies use the same generic serialization as GENERIC messages.
	 */
	private void buildHeartBeatMessageBody(JsonGenerator gen, Serializable body) throws IOException {
		buildGenericMessageBody(gen, body);
	}


	/**
	 * Writes an object with evnt, type and ts, plus optional did or uid and prm; parseEvent reads
	 * back the same keys.
	 */
	private void buildEventMessageBody(JsonGenerator gen, Serializable body) throws IOException {
		
		if (body instanceof Event) {
			Event event = (Event) body;
			
	    	gen.writeStartObject();
	    	
	    	gen.writeFieldName("evnt");
	    	gen.writeString(event.getEventName());
	    	
	    	gen.writeFieldName("type");
	    	gen.writeString(event.getEventType().toString());
	    	
	    	gen.writeFieldName("ts");
	    	String eventTime = null;
	    	// When parseToDateTime yields null, getTimeStamp substitutes the current server time,
	    	// so "ts" is written in that case too.
	    	eventTime = getTimeStamp(timeUtilV2.parseToDateTime(event.getEventTime()));
	    	gen.writeString(eventTime);
	    	
        	if (event.getUnitId() != null) {
            	// DEVICE events label the unit id "did" and all others "uid"; parseEvent accepts
            	// either key, so the label is not needed to read the id back.
            	if (EventType.DEVICE.equals(event.getEventType())) {
            		gen.writeFieldName("did");
            	} else {
            		gen.writeFieldName("uid");
            	}
            	gen.writeNumber(event.getUnitId());
        	}
	    	
        	Map<String, Serializable> parameters = event.getParameters();
    		// A null or empty map leaves out "prm" entirely, and the reader then leaves the
    		// parameters unset.
    		if (parameters != null && !(parameters.isEmpty())) {
    			gen.writeFieldName("prm");
    			gen.writeStartObject();
            	for (String name : parameters.keySet()) {
        			gen.writeFieldName(name);
            		// Each value goes through buildGenericToken, so nested maps and arrays are
            		// written recursively.
            		buildGenericToken(gen, parameters.get(name));
            	}
            	gen.writeEndObject();
    		}
	    	
	    	gen.writeEndObject();
		}
		
	}

	private String getTimeStamp(DateTime eventTime) {
		if (eventTime == null) {
			eventTime = timeUtilV2.getServerTimeAsDateTime();
		}
		return eventTime.toString(TimeUtilV2.DATE_FORMAT_WITH_TIMEZONE);
	}
	
	/**
	 * Unlike events, "type" is optional here; with no command type the unit id is labelled "uid".
	 */
	private void buildCommandMessageBody(JsonGenerator gen, Serializable body) throws IOException {

		if (body instanceof Command) {
			Command command = (Command) body;

			gen.writeStartObject();
			gen.writeFieldName("cmd");
			gen.writeString(command.getCommand());

			if (command.getCommandType() != null) {
				gen.writeFieldName("type");
				gen.writeString(command.getCommandType().toString());
			}

			if (command.getUnitId() != null) {
				if (command.getCommandType() != null
						&& command.getCommandType().equals(CommandType.DEVICE)) {
					gen.writeFieldName("did");
				} else {
					gen.writeFieldName("uid");
				}
				// getUnitId must return a Long, or this cast throws ClassCastException.
				gen.writeNumber((Long) command.getUnitId());
			}

			if (command.getParameterNames() != null
					&& !(command.getParameterNames().isEmpty())) {
				gen.writeFieldName("prm");
				gen.writeStartObject();
				for (String name : command.getParameterNames()) {
					gen.writeFieldName(name);
					buildGenericToken(gen, command.getParameter(name));
				}
				gen.writeEndObject();
			}

			gen.writeEndObject();

		}
	}


	private void buildErrorMessageBody(JsonGenerator gen, Serializable body) throws IOException {
		buildGenericToken(gen, body);
	}
	
	private void buildResponseMessageBody(JsonGenerator gen, Serializable body) throws IOException {
		buildGenericToken(gen, body);
	}
	
	/**
	 * The order of the checks matters: String[] is tested before Object[] because every String[]
	 * is also an Object[], and the String[] branch drops null elements while the Object[] branch
	 * writes them as null. Map and Object[] values recurse, but ArrayList elements go straight to
	 * writeObject. For example, a map {"a": Object[]{1, null}} is written as {"a":[1,null]}.
	 */
	@SuppressWarnings("unchecked")
	private void buildGenericToken(JsonGenerator gen, Serializable body) throws IOException {
		if (body == null) {
			gen.writeNull();
		} else if (body instanceof String) {
			gen.writeString(body.toString());
		} else if (body instanceof byte[]) {
			// Jackson writes a byte[] as binary data: a BSON binary value, or base64 text in JSON.
			gen.writeObject(body);
		} else if (body instanceof JsonNode) {
			gen.writeTree((JsonNode)body);
		} else if (body instanceof String[]){
			gen.writeStartArray();
			for(String str : (String []) body){
				if (str!=null){
					gen.writeString(str);
				}
			}
			gen.writeEndArray();
		}else if ( body instanceof Object[]) {
			gen.writeStartArray();
			for (Object o: (Object[])body){
				// Each element is cast to Serializable, so a non-Serializable element throws
				// ClassCastException.
				buildGenericToken(gen, (Serializable) o);
			}
			gen.writeEndArray();
		} else if (body instanceof ArrayList) {
			gen.writeStartArray();
			for (Object o : (ArrayList) body) {
				gen.writeObject(o);
			}
			gen.writeEndArray();
		} else if (body instanceof Map) {
			gen.writeStartObject();
			// Keys are assumed to be Strings; a key of another type throws ClassCastException
			// during iteration.
			Map<String, Serializable> map = (Map<String, Serializable>) body;
			for(String key : map.keySet()){
				gen.writeFieldName(key);
				buildGenericToken(gen, map.get(key));
			}
			gen.writeEndObject();
		}else if(body.getClass().isEnum()){
			gen.writeString(((Enum)body).name());
		} else if(body instanceof Result){
			Result r =(Result)body;
			// SIMPLE results go through the ObjectMapper, which can serialize arbitrary beans;
			// every other result type recurses on the wrapped value.
			switch(r.getResultType()){
			case SIMPLE:
				mapper.writeValue(gen, r.getResult());
			break;
			case UNDEFINED:
			default:
				buildGenericToken(gen, ((Result)body).getResult());
			}
		} else {
			gen.writeObject(body);
		}
	}
	

	/**
	 * Object delimiters and embedded objects are skipped. Every other token uses its current field
	 * name to choose a case, and a case may advance the parser to the value it reads. Field names
	 * with an unmatched first character are ignored. For example, with "N":5 the 'N' case advances
	 * to 5 and calls setId(5), and the loop then steps past it. A null message throws
	 * QRuntimeException.
	 */
	public Message getMessage(Serializable message) throws QException{
		
		JsonParser parser = null;
		JsonToken token = null;
		
		if (message != null) {
			
			QPMessage msg = new QPMessage();
			
			try {
				
				parser = getParser(message);
				 
				token = parser.nextToken();
			
				while (token != null) {
				
					if ( token == JsonToken.END_OBJECT || token == JsonToken.START_OBJECT || token == JsonToken.VALUE_EMBEDDED_OBJECT) {
						token = parser.nextToken();
						continue;
					} else {
						// Only the first character of the field name is compared. Jackson reports
						// the same current name for a field-name token and for its value token, so
						// a case that does not advance the parser runs twice.
						switch (parser.getCurrentName().charAt(0)) {
							case 'A':
							case 'H':
								// This runs first on the field-name token and again on the value
								// token. The second pass overwrites the body with the value's
								// text.
								msg.setBody(parseHeartbeatOrAck(parser));
								break;
				
							case 'C':
								msg.setBody(parseCommand(parser, parser.nextToken()));
								break;
				
							case 'E':
								msg.setBody(parseEvent(parser, parser.nextToken()));
								break;
				
							case 'N':
								parser.nextToken();
								msg.setId(parser.getValueAsInt());
								break;
				
							case 'M':
								parser.nextToken();
								msg.setType(MessageType.valueOf(parser.getText().charAt(0)));
								break;
				
							case 'R':
								msg.setBody(parseResponse(parser, parser.nextToken()));
								break;
				
							case 'I':
								msg.setBody(parseInit(parser, parser.nextToken()));
								break;
								
				            case 'T':
				                // Like the A/H case, this first stores the field name and then, on
				                // the value-token pass, the value text.
				                msg.setContentType(parser.getText());
				                break;
				                
				            case 'X':
				            	 // Moves from the field name to the value text before
				            	 // parseException reads it.
				            	 parser.nextToken();
				                 msg.setBody(parseException(parser));
				                break;
				                
						}
					}
	
					// Steps past the value just consumed, or on to the next token.
					token = parser.nextToken();			
				}
			} catch (QException qe) {
				// QExceptions raised by the body parsers are rethrown unchanged.
				throw qe;
			} catch (Exception e) {
                // The message reports the configured encoding, not the kind of input that
                // getParser actually chose.
                boolean binary = encoding.equals(BIJSONMessageParser.BSON_ENCODING);
                StringBuilder sb = new StringBuilder("Could not parse ").append(binary ? "binary" : "text")
                        .append(" message. Partial message [").append(msg)
                        .append("]. Last read token was [").append(token).append("]");
				// An ERROR message is kept only if its id has already been read: it is logged and
				// returned, with an E3114 body if no body was parsed. Any other failure becomes a
				// QRuntimeException.
				if (msg.getType().equals(MessageType.ERROR) && msg.getId()!=null) {
                    log.warn(sb.toString());
					if (msg.getBody() == null) {
						msg.setBody(new QException(QExceptionCode.E3114, sb.toString()));
					}
				} else {
					//not parsable message
					throw new QRuntimeException(sb.toString());
				}
			}
	
			// Response bodies are wrapped in QPResult. The content type names a ResultType
			// constant, matching buildMessage(Result), which stores the result type name as the
			// content type.
			if (MessageType.RESPONSE.equals(msg.getType())){
				QPResult result = new QPResult(msg.getBody());
				if (msg.getContentType()!=null){
					result.setResultType(ResultType.valueOf(msg.getContentType()));
				}
				msg.setBody(result);
			}
			
			return msg;
			
		} else {
			throw new QRuntimeException("Message was null");
		}
		
	}
	
	/**
	 * Text of the form "404: Not found" yields QException(404, "Not found"). If that constructor
	 * throws, the code logs and falls through to the keyword checks: NoResultException text gives
	 * E2001, and anything else gives E3050. A code too large for an int, such as "99999999999: x",
	 * makes parseInt throw, and the outer catch turns that into E3114.
	 */
	protected Serializable parseException(JsonParser parser) throws QException {
        try {
            String exceptionMessage = parser.getText();

            if (exceptionMessage != null && !exceptionMessage.isEmpty()) {
                final int colonIndex = exceptionMessage.indexOf(':');
                if (colonIndex != -1) {
                    String firstPart  = exceptionMessage.substring(0, colonIndex).trim();
                    if (firstPart.matches("[0-9]+")) {
                        Integer exceptionCode = Integer.parseInt(firstPart);
                        try {
                            return new QException(exceptionCode, exceptionMessage.substring(colonIndex + 1).trim());
                        } catch (Exception e) {
                            log.error("Could not create QException for code {}", firstPart);
                        }
                    }
                }
                if (exceptionMessage.contains(":NoResultException")
                        || exceptionMessage.contains("javax.persistence.NoResultException")) {
                    return new QException(QExceptionCode.E2001, exceptionMessage);
                }
                else {
                    return new QException(QExceptionCode.E3050, exceptionMessage);
                }
            }
            else {
                return new QException(QExceptionCode.E3050, "null");
            }

        } catch (Exception je) {
            throw new QException(QExceptionCode.E3114, je.getMessage());
        }
    }
	
	/**
	 * A START_ARRAY token yields a list; any other token is read as a single value at the current
	 * position.
	 */
	private Serializable parseResponse(JsonParser parser, JsonToken jsonToken) throws QException {
		try{
			if (jsonToken == JsonToken.START_ARRAY){
				return parseArrayResponse(parser);
			}else{
				return parseObjectResponse(parser);
			}
		}catch(Exception e){
			throw new QException(QExceptionCode.E3115, e.getMessage());
		}
	}
	
	/**
	 * For BSON the value is taken as the embedded object; for JSON it is the token text, so the
	 * number 42 comes back as the String "42".
	 */
	private Serializable parseObjectResponse(JsonParser parser) throws IOException{
		if (BSON_ENCODING.equals(encoding)){
			return (Serializable) parser.getEmbeddedObject(); 
		} else {
			return parser.getText();
		}
	}
	
	/**
	 * Reads each token as a single value until END_ARRAY; an empty array gives an empty list.
	 */
	private Serializable parseArrayResponse(JsonParser parser) 
			throws IOException {
		JsonToken jsonToken = parser.nextToken();
		ArrayList<Serializable> list = new ArrayList<Serializable>();
		while (jsonToken!=JsonToken.END_ARRAY){
			list.add(parseObjectResponse(parser));
			jsonToken=parser.nextToken();
		}
		return list;
	}
	
	/**
	 * Each loop pass lands on a field name, and each matched key advances once to its value. Any
	 * failure, such as an unknown type name rejected by Enum.valueOf or a non-numeric unit id, is
	 * wrapped as E3112.
	 */
	private Serializable parseEvent(JsonParser parser, JsonToken firstToken) throws QException {

		QPEvent event = new QPEvent();

		if (JsonToken.START_OBJECT.equals(firstToken)) {
			
			String tokenName; 
			Map<String, Serializable> prms;
			
			try {

				while (parser.nextToken() != JsonToken.END_OBJECT) {

					tokenName = parser.getCurrentName();

					if ("evnt".equals(tokenName)) {
						
						parser.nextToken();
						event.setEventName(parser.getText());
						
					} else if ("type".equals(tokenName)) {
						
						parser.nextToken();
						event.setEventType(Enum.valueOf(EventType.class, parser.getText()));
						
					} else if ("did".equals(tokenName) || "uid".equals(tokenName)) {
						
						parser.nextToken();
						event.setUnitId(parser.getLongValue());
						
					} else if ("ts".equals(tokenName)) {
						
						parser.nextToken();
						event.setTime(parser.getText());
						
					} else if ("prm".equals(tokenName)) {
						
						parser.nextToken();
						prms = getParameters(parser);
						event.setParameters(prms);
					}
				}

				return event;

			} catch (Exception e) {
				throw new QException(QExceptionCode.E3112, e.getMessage());
			}

		} else {
			throw new QException(QExceptionCode.E3112, "Expected a '{', but found " + firstToken.asString());
		}

	}

	/**
	 * Mirrors parseEvent, but keys are matched case-insensitively, "type" goes through
	 * CommandType.valueOf, and failures are wrapped as E3113.
	 */
	private QPCommand parseCommand(JsonParser parser, JsonToken first) throws QException {

		QPCommand c = new QPCommand();
			
		if (JsonToken.START_OBJECT.equals(first)) {

			String tokenName; 
			Map prms;
			
			try {

				while (parser.nextToken() != JsonToken.END_OBJECT) {

					tokenName = parser.getCurrentName();

					if ("cmd".equalsIgnoreCase(tokenName)) {
						
						parser.nextToken();
						c.setCommand(parser.getText());
						
					} else if ("type".equalsIgnoreCase(tokenName)) {
						
						parser.nextToken();
						c.setCommandType(CommandType.valueOf(parser.getText()));
						
					} else if ("uid".equalsIgnoreCase(tokenName) || "did".equalsIgnoreCase(tokenName)) {
						
						parser.nextToken();
						c.setUnitId(parser.getLongValue());
						
					} else if ("prm".equalsIgnoreCase(tokenName)) {
						
						parser.nextToken();
						prms = getParameters(parser);
						c.setParameters(prms);
					}
				}

				return c;

			} catch (Exception e) {
				throw new QException(QExceptionCode.E3113, e.getMessage());
			}

		} else {
			throw new QException(QExceptionCode.E3113, "Expected a '{', but found " + first.asString());
		}

	}

	private Serializable parseInit(JsonParser parser, JsonToken jsonToken) {
		// TODO Implement!
		return null;
	}

	/**
	 * Returns the text of the current token; see the two-pass behaviour described in getMessage.
	 */
	private Serializable parseHeartbeatOrAck(JsonParser parser) throws IOException {
		return parser.getText();
	}
	
	/**
	 * The parser must be positioned on a START_OBJECT; key/value pairs are read until the matching
	 * END_OBJECT. Nested objects recurse, so each inner END_OBJECT is consumed by the inner call.
	 * For example, {"a":1,"b":[2.5,"x"],"c":{"d":true}} gives {a=1, b=[2.5, x], c={d=true}}, where
	 * 2.5 is stored as a Float.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Serializable> getParameters(JsonParser parser) throws IOException {
		
		HashMap map = new HashMap();
		
		String tokenName = null;
		Serializable value = null;
		
		JsonToken token;
		try {
			
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			tokenName = parser.getCurrentName();
			value = null;

			token = parser.nextToken();
			
			switch (token) {
			case START_ARRAY:
				value = parseArrayParameter(parser);
				
				break;
				
			case START_OBJECT:
				value = (HashMap)getParameters(parser);
				
				break;

			case VALUE_EMBEDDED_OBJECT:
				value = (Serializable) parser.getEmbeddedObject();
				
				break;
				
			case VALUE_STRING:
				value = parser.getText(); 
				
				break;
				
			case VALUE_NUMBER_INT:
				value = parser.getNumberValue();
				
				break;
				
			case VALUE_NUMBER_FLOAT:
				value = parser.getFloatValue();
				
				break;
				
			case VALUE_TRUE:
			case VALUE_FALSE:
				value = parser.getBooleanValue();
				
				break;
				
			case VALUE_NULL:
				value = null;
				
				break;
            // Any other token type stores null under its key.
            default:
                break;
				
			}
			
			map.put(tokenName, value);

		}
		
		} catch (Exception e) {
			
			// Any failure, including an IOException, becomes a QRuntimeException naming the last
			// key and value read.
			throw new QRuntimeException("Could not parse parameter : " + tokenName + " with value : " + value);			
				
		}
		
		return map;
	}
	
	/**
	 * Only string and number tokens are added, numbers as getNumberValue or Float; any other token
	 * adds nothing.
	 */
	private Serializable parseArrayParameter(JsonParser parser) throws IOException {
		
		ArrayList l = new ArrayList();
		
		JsonToken token = parser.nextToken();
		
		while (token!=JsonToken.END_ARRAY) {
		
			switch (token) {
			case VALUE_STRING:
				l.add(parser.getText());
				break;
				
			case VALUE_NUMBER_INT:
				l.add(parser.getNumberValue());
				break;
				
			case VALUE_NUMBER_FLOAT:
				l.add(parser.getFloatValue());
				break;
			default:
				break;
			
			}
			
			token = parser.nextToken();
			
		}
		
		return l;
	}

	/**
	 * The parser is chosen by the runtime type of the input, not by the encoding setting: a String
	 * is read as JSON, and anything else is cast to byte[] and read as BSON. Any other input type
	 * fails the cast, which is wrapped in QRuntimeException.
	 */
	protected JsonParser getParser(Serializable message) {
		try {
			
			JsonParser parser = null;
			if (message instanceof String) {
				parser = jsonFactory.createJsonParser(message.toString());
			} else {
				parser = bsonFactory.createJsonParser((byte[]) message);
			} 
			
			return parser;
			
		} catch (Exception e) {
			throw new QRuntimeException("Could not parse message " + message + " : " + e.getMessage());
		}
		
	}

	/**
	 * Event messages carry no id.
	 */
	public Message buildMessage(Event event) throws QException {
		return new QPMessage(null, MessageType.EVENT, event);
	}

	public Message buildMessage(Command cmd,Integer messageId) throws QException {
		return new QPMessage(messageId, MessageType.COMMAND, cmd);
	}

	/**
	 * For a type other than UNDEFINED, the type name is stored as the content type so that
	 * getMessage can restore it with ResultType.valueOf.
	 */
	public Message buildMessage(Result result,Integer messageId) throws QException {
		if(result.getResultType()!=ResultType.UNDEFINED){
			return new QPMessage(messageId, MessageType.RESPONSE, result.getResultType().name(),result);
		}
		return new QPMessage(messageId, MessageType.RESPONSE, result);
	}

	/**
	 * Only the exception's message text is sent, as a String body. On parsing, a numeric code is
	 * recovered only if that text starts with digits followed by a colon.
	 */
	public Message buildMessage(QException exception,Integer messageId) throws QException {
		return new QPMessage(messageId, MessageType.ERROR, exception.getMessage());
	}
	
	/**
	 * True only when the encoding is BSON.
	 */
	public boolean isBinaryEncoding(){
		return BSON_ENCODING.equals(encoding) ? true : false;
	}
}
