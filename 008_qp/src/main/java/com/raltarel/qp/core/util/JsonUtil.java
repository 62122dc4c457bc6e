/*
 * Converts between Java objects and two encodings: JSON text through Jackson, and byte arrays
 * through Java's built-in object serialization. Every JSON method builds its own ObjectMapper, so
 * no mapper configuration or state is shared between calls. JSON failures surface as the unchecked
 * QRuntimeException carrying the underlying message. The array and set helpers first parse a JSON
 * array into an array type, then copy its elements into a collection. toBytes and fromBytes are
 * inverses: bytes written by toBytes are read back by either fromBytes overload, and known
 * serialization failures become a checked QException with a QExceptionCode.
 */
package com.raltarel.qp.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility that allows conversion between json objects to any java object structure.
 * 
 */
public class JsonUtil {

    public static ObjectMapper getObjectMapper() {
        // Returns a fresh, unconfigured mapper on each call, so a caller's changes to it never
        // reach the other methods here, which build their own.
        return new ObjectMapper();
    }

    /**
     * Converts json string representation back to an java object.
     * 
     * @param <T> Type of object at destination
     * @param src the json string representation
     * @param clazz class dest
     * @return an object of clazz type
     * @throws QRuntimeException on failure
     */
    public static <T> T convert(String src, Class<T> clazz) {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(src, clazz);
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON or a value that does not fit clazz, is
            // rethrown unchecked with only the message text, so callers never handle a checked
            // IOException here.
            throw new QRuntimeException(e.getMessage());
        }
    }

    /**
     * Converts json string representation back to an java object.
     * 
     * @param <T> Type of object at destination
     * @param src the json string representation
     * @param clazz class dest
     * @return an object of clazz type
     * @throws QRuntimeException on failure
     */
    public static <T> T convert(Serializable src, Class<T> clazz) {
        // A String argument is resolved at compile time to the String overload, so this one is
        // reached only when the static type is Serializable. The cast throws ClassCastException
        // for anything that is not actually a String, before the delegate's try block is entered.
        return JsonUtil.convert((String)src, clazz);
    }   
    
    /**
     * Converts any object to json string representation.
     * 
     * @param object to convert into json.
     * @return json string.
     * @throws QRuntimeException on failure
     */
    
    public static String convert(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Serializes with Jackson's default settings; any object Jackson cannot write is
            // rethrown as QRuntimeException with the underlying message.
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new QRuntimeException(e.getMessage());
        }
    }

    /**
     * @param src the data with type U
     * @param clazz Class
     * @param itemClass Class
     * @param <U>
     * @param <V>
     * @return List with type U
     * @throws QRuntimeException on failure
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <U, V extends U > List<U> convertArrayResult(Serializable src, Class<V[]> clazz, Class<U> itemClass) {

        // Only String based json results are supported,
        // will need another design if other serializable types should be supported.
        if(src instanceof String) {
            // Parses the whole string into an array of the concrete element type, e.g.
            // "[{...},{...}]" with Foo[].class. Because V extends U, each element is added to the
            // List<U> without conversion, and "[]" yields an empty list.
            V[] arr = JsonUtil.convert((String)src, clazz);
            List<U> result = new ArrayList<U>();
            for (V e : arr) {
                result.add(e);
            }
            return result;
        }
        else {
            throw new QRuntimeException("Could not process array result. Only String based json results are currently supported. Actual type: " + src.getClass().getName());
        }

    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <U, V extends U > Set<U> convertSetResult(Serializable src, Class<V[]> clazz, Class<U> itemClass) {

        // Only String based json results are supported,
        // will need another design if other serializable types should be supported. 
        if(src instanceof String) {
            // Parses the same way as convertArrayResult, but the elements go into a HashSet.
            // Duplicates by equals and hashCode collapse and input order is not kept: "[1,1,2]"
            // read as Integer[] gives a set of two elements.
            V[] arr = JsonUtil.convert((String)src, clazz);
            Set<U> result = new HashSet<U>();
            for (V e : arr) {
                result.add(e);
            }
            return result;
        }
        else {
            throw new QRuntimeException("Could not process set result. Only String based json results are currently supported. Actual type: " + src.getClass().getName());
        }

    }

    /**
     * Converts an object to its byte array representation.
     * 
     * @param obj the Object to convert
     * @return the byte representation
     * 
     * @exception QException if serialization fails
     * @see #fromBytes
     */
    public static byte[] toBytes(Serializable obj) throws QException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The stream writes a header on construction and buffers its output; flush and close
            // push everything into baos before toByteArray copies it out.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
            return baos.toByteArray();
        }
        catch (NotSerializableException nse) {
            // The two IOException subclasses must be caught before IOException itself. The
            // reported name is always that of obj's class, even when the object that cannot be
            // serialized is one of its fields.
            throw new QException(QExceptionCode.E1350, new String[] { obj.getClass().getName() });
        }
        catch (InvalidClassException ice) {
            // Class-level serialization problems and any other I/O error share E1351, with obj's
            // class name and the exception message as arguments.
            throw new QException(QExceptionCode.E1351, new String[] { obj.getClass().getName(), ice.getMessage() });
        }
        catch (IOException e) {
            throw new QException(QExceptionCode.E1351, new String[] { obj.getClass().getName(), e.getMessage() });
        }
        finally {
            try {
                baos.close();
            }
            catch (IOException ioe) {
                // No remedial action due to error
            }
        }
    }

    /**
     * Creates an <code>Object</code> from its byte array representation.
     * 
     * @param data the byte <code>[]</code> to convert
     * @return the converted <code>Object</code>
     * @exception QException if conversion fails
     * @see #toBytes
     */
    public static Object fromBytes(byte[] data) throws QException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            // Constructing the ObjectInputStream already reads the stream header. A bad header
            // raises StreamCorruptedException here, and an empty array raises EOFException, which
            // falls to the generic IOException branch below.
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            ois.close();
            return obj;
        }
        catch (ClassNotFoundException e) {
            // A class named in the stream that cannot be loaded maps to E1352, with only the
            // exception message as argument.
            throw new QException(QExceptionCode.E1352, new String[] { e.getMessage() });
        }
        catch (StreamCorruptedException e) {
            // Corrupt data, unexpected primitive data and class mismatches all map to E1353, with
            // the exception's simple class name first so the message can tell them apart.
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (OptionalDataException e) {
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (InvalidClassException e) {
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (IOException e) {
            // Any other IOException, such as EOFException from empty or truncated data, leaves as
            // the unchecked QRuntimeException rather than QException.
            throw new QRuntimeException(e.getMessage());
        }
        finally {
            try {
                bais.close();
            }
            catch (IOException ioe) {
                // No remedial action due to error
            }
        }
    }

    /**
     * Creates an Object from its byte array representation. It specifies the return type.
     * 
     * @param data the byte <code>[]</code> to convert
     * @param type the return type
     * @return Serializable the converted <code>Object</code>
     * @exception QException if conversion fails
     * @see JsonUtil#toBytes(Serializable)
     */
    public static <T extends Serializable> T fromBytes(byte[] data, Class<T> type) throws QException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            ois.close();
            // The cast is unchecked because of erasure, so no type test happens here. An object of
            // another type is only detected by a ClassCastException where the caller assigns the
            // result to T.
            return (T)obj;
        }
        catch (ClassNotFoundException e) {
            // The error mapping is the same as in the one-argument fromBytes.
            throw new QException(QExceptionCode.E1352, new String[] { e.getMessage() });
        }
        catch (StreamCorruptedException e) {
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (OptionalDataException e) {
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (InvalidClassException e) {
            throw new QException(QExceptionCode.E1353, new String[] { e.getClass().getSimpleName(), e.getMessage() });
        }
        catch (IOException e) {
            throw new QRuntimeException(e.getMessage());
        }

        finally {
            try {
                bais.close();
            }
            catch (IOException ioe) {
                // No remedial action due to error
            }
        }
    }

}
