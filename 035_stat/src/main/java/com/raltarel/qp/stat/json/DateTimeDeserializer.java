/*
 * Jackson deserializer attached to Date setters through @JsonDeserialize.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the "yyyy-MM-dd HH:mm:ss" text written by DateTimeSerializer, in the default time zone.
 */
public class DateTimeDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // A new formatter per call, because SimpleDateFormat is not safe to share between threads;
        // it is lenient, so "2021-02-30 10:00:00" rolls over to 2 March.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(parser.getText());
        } catch (ParseException e) {
            // Text that fails to parse becomes a Jackson mapping error naming the text and the
            // Date target, instead of a ParseException.
            throw context.weirdStringException(parser.getText(), Date.class, e.getMessage());
        }
    }
}
