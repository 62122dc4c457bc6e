package com.raltarel.qp.stat.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class contains both JSON to String and String to JSON methods used when
 * working with JSON data.
 */
public class JSONUtil {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Logger log = LoggerFactory.getLogger(JSONUtil.class);


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ObjectMapper mapper;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public JSONUtil() {
        super();
        mapper = new ObjectMapper();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Marshalls JSON data into a JSON String.
     *
     * @param jsonPojo
     * @return
     */
    public String JsonPojoToString(Object jsonPojo, boolean prettyPrint) {

        // Any failure is swallowed and returns "", logged only at debug level. Callers cannot get
        // the exception.
        try {
            // do not fail on objects without serializable properties
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

            ObjectWriter writer = null;

            // check if the user wanted the pretty print or not
            if (prettyPrint) {
                writer = mapper.writerWithDefaultPrettyPrinter();
            } else {
                writer = mapper.writer();
            }

            // return the new json String
            return writer.writeValueAsString(jsonPojo);

        } catch (Exception e) {
            log.debug("Error, unmarshalling JSON object to String.", e);
            return "";
        }
    }

    /**
     * Unmarshalls JSON String into a JSON object, so this Method can be reused
     * by various objects (or POJO's).
     *
     * @param data
     * @return
     * @throws IOException
     * @throws JsonMappingException
     * @throws JsonParseException
     */
    public Object StringToJsonPojo(String data, Class clazz) throws JsonParseException, JsonMappingException, IOException {
        // Uses a fresh ObjectMapper, not the configured field. Parse and mapping errors propagate
        // to the caller.
        return new ObjectMapper().readValue(data, clazz);

    }
}
