/*
 * JAX-RS context resolver that hands one shared Jackson mapper, configured once in the
 * constructor, to every type that asks for one.
 */
package com.raltarel.qp.api.connectors;

import java.text.SimpleDateFormat;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.raltarel.qp.api.util.TimeUtilV2;

/**
 * Makes the REST services write and read dates as QP time stamps
 * (yyyy-MM-dd'T'HH:mm:ss.SSSZ) instead of epoch numbers.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonDateTimeProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public JsonDateTimeProvider() {
        objectMapper = new ObjectMapper();
        // Left enabled, Jackson writes dates as epoch millisecond numbers and the format set below
        // is not used.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.setDateFormat(new SimpleDateFormat(TimeUtilV2.DATE_FORMAT_WITH_TIMEZONE));
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // The type argument is ignored, so every type gets the same mapper.
        return objectMapper;
    }
}
