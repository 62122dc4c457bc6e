/*
 * Pulls field values out of event messages by finding a start tag and an end tag as plain text,
 * not by XML parsing. Each getter pairs one tag constant with its closing form and passes both to
 * getField. getArbitraryField builds the tags from a field name and turns any failure into an
 * empty string. The int constants name event type numbers.
 */
package com.raltarel.qp.notification.integration.sms.util;

public class OrchestraEventParser {
    
	// event types
	public static final int TICKET_CALL = 5;
    public static final int TICKET_PRINT = 3;
    public static final int CUSTOM = 12;
    public static final int LINE_TEST = 9999;
    
    // XML field tags
    public static final String ITEM_TRACK = "<ITEM_TRACK>"; 
    public static final String ITEM_TRACK_ = "</ITEM_TRACK>"; 
    public static final String ITEM_NINO = "<ITEM_NINO>"; 
    public static final String ITEM_NINO_ = "</ITEM_NINO>";
    public static final String FORMATTED_TICKET_NUMBER = "<FORMATTED_TICKET_NUMBER>"; 
    public static final String FORMATTED_TICKET_NUMBER_ = "</FORMATTED_TICKET_NUMBER>";
    public static final String ITEM_CUSTINFO_NO = "<ITEM_CUSTINFO_NO>"; 
    public static final String ITEM_CUSTINFO_NO_ = "</ITEM_CUSTINFO_NO>";
    public static final String TICKET_NUMBER = "<TICKET_NUMBER>"; 
    public static final String TICKET_NUMBER_ = "</TICKET_NUMBER>";
    public static final String SERVICE = "<SERVICE_ID>"; 
    public static final String SERVICE_ = "</SERVICE_ID>"; 
    public static final String QUEUE = "<QUEUE>"; 
    public static final String QUEUE_ = "</QUEUE>"; 
    public static final String EVENT = "<EVENT>"; 
    public static final String EVENT_ = "</EVENT>"; 
    /**
     * This pair does not bracket one element. It spans from the closing UNIT tag to the closing
     * QLEVENT tag, so it returns whatever follows the unit.
     */
    public static final String CUSTOM_EVENT_CONTENT = "</UNIT>"; 
    public static final String CUSTOM_EVENT_CONTENT_ = "</QLEVENT>";
    public static final String BRANCH = "<BRANCH>"; 
    public static final String BRANCH_ = "</BRANCH>"; 
    public static final String UNIT = "<UNIT>";
    public static final String UNIT_ = "</UNIT>";
    public static final String ITEM_CATEGORY = "<ITEM_CATEGORY>"; 
    public static final String ITEM_CATEGORY_ = "</ITEM_CATEGORY>"; 
    public static final String QUEUE_LOGIC_WORKSTATION_NUMBER = "<WORKSTATION_QL_NUMBER>"; 
    public static final String QUEUE_LOGIC_WORKSTATION_NUMBER_ = "</WORKSTATION_QL_NUMBER>";
    public static final String WORKSTATION = "<WORKSTATION>";
    public static final String WORKSTATION_ = "</WORKSTATION>";
    
    /**
     * The tag search ignores case, but the substring is cut from the original message, so the
     * value keeps its casing. Only the first occurrence of each tag is used. For
     * "<EVENT>5</EVENT>" the start tag is at 0, the value starts at 7 and the end tag is at 8,
     * giving "5". If the end tag occurs before the start tag ends, substring throws
     * StringIndexOutOfBoundsException.
     */
    private static String getField(String msg, String startTag, String endTag) throws Exception{
        
        String msgLower = msg.toLowerCase();
        int startTagIndex = msgLower.indexOf(startTag.toLowerCase());
        int stop = msgLower.indexOf(endTag.toLowerCase());
        
        // A missing tag raises a plain Exception whose text includes the whole message.
        if(startTagIndex<0 || stop<0)
            throw new Exception("Message corrupt: '" + msg + "', Does not have tags: " + startTag + endTag);

        int start = startTagIndex+startTag.length();
        return msg.substring(start, stop);
    }

    public static String getEventId(String msg) throws Exception{
        return getField(msg, EVENT, EVENT_ );
    }
    
    public static String getCustomEventContent(String msg) throws Exception{
    	return getField(msg, CUSTOM_EVENT_CONTENT, CUSTOM_EVENT_CONTENT_ );
    }

    public static String getUnit(String msg) throws Exception{
    	return getField(msg, UNIT, UNIT_ );
    }
    
    public static String getService(String msg) throws Exception{
        return getField(msg, SERVICE, SERVICE_ );
    }
    
    public static String getBranch(String msg) throws Exception{
        return getField(msg, BRANCH, BRANCH_ );
    }
    
    /**
     * Reads the ITEM_CATEGORY element; getQueue2 reads the QUEUE element instead.
     */
    public static String getQueue(String msg) throws Exception{
        return getField(msg, ITEM_CATEGORY, ITEM_CATEGORY_ );
    }
    
    public static String getQueue2(String msg) throws Exception{
        return getField(msg, QUEUE, QUEUE_ );
    }
    
    public static String getTicketNumber(String msg) throws Exception{
        return getField(msg, TICKET_NUMBER, TICKET_NUMBER_ );
    }
    
    public static String getCustomerId(String msg) throws Exception{
        return getField(msg, ITEM_CUSTINFO_NO, ITEM_CUSTINFO_NO_ );
    }
    
    public static String getFormattedTicketNumber(String msg) throws Exception{
        return getField(msg, FORMATTED_TICKET_NUMBER, FORMATTED_TICKET_NUMBER_ );
    }
    
    public static String getNino(String msg) throws Exception{
        return getField(msg, ITEM_NINO, ITEM_NINO_ );
    }
    
    public static String getTrackId(String msg) throws Exception{
        return getField(msg, ITEM_TRACK, ITEM_TRACK_ );
    }
    
    /**
     * Any failure, including a missing tag or a null message, gives "" instead of an exception, so
     * a missing field and an empty one look the same.
     */
    public static String getArbitraryField(String msg, String fieldName) {
        String s;
        try {
            // The tags are built as "<name>" and "</name>", so fieldName "QUEUE" reads the same
            // element as getQueue2.
            s = getField(msg, '<'+fieldName+'>', "</"+fieldName+'>' );
        } catch (Exception e) {
            s="";
        }
        return s;
    }

	public static String getQueueLogicWorkstationId(String msg) throws Exception {
		return getField(msg, QUEUE_LOGIC_WORKSTATION_NUMBER, QUEUE_LOGIC_WORKSTATION_NUMBER_ );
	}

	public static String getWorkstation(String msg) throws Exception {
		return getField(msg, WORKSTATION, WORKSTATION_ );
	}

}
