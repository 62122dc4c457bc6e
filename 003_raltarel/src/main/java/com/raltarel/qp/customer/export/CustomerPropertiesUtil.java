package com.raltarel.qp.customer.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper methods for converting customer.properties to json and also to a java Map object.
 * 
 * 
 */
public abstract class CustomerPropertiesUtil {

    /**
     * Parses a JSON object into a HashMap. Any parse failure becomes a QRuntimeException carrying
     * only the message, without the cause.
     */
    public static Map<String, Object> getProperties(String json) {
        return jsonConvert(json, HashMap.class);
    }

    public static String getProperties(Map<String, Object> properties) {
        return jsonConvert(properties);
    }

    // Convert from Map to json
    private static String jsonConvert(Object object) {
        // A new mapper is created per call; no mapper state is shared between threads.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // THE ONLY REASON FOR TRY/CATCH IS THAT writeValueAsString can throw
            // JsonProcessingException
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new QRuntimeException(e.getMessage());
        }
    }

    /**
     * The unchecked cast is safe because readValue already returns a clazz instance.
     */
    private static <T> T jsonConvert(String src, Class<T> clazz) {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(src, clazz);
        } catch (Exception e) {
            throw new QRuntimeException(e.getMessage());
        }
    }

}
