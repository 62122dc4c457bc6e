/*
 * Writing goes from java2Xml to getMarshaller and then marshal; getIntegrityHash calls marshal
 * with a marshaller the caller supplies. Reading goes through xml2Java, which turns every failure
 * into a QException with a code that depends on whether a schema was given and what failed. The
 * context cache is static state shared by all instances and threads.
 */
package com.raltarel.qp.core.xml;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

/**
 * Converts the JAXB configuration classes to XML strings and back. One JAXBContext is kept per
 * root class. Reading with a schema name validates against that schema (a classpath resource);
 * any failure then is reported as E5000.
 */
public class XmlUtil {

    /**
     * Marks the JAXB classes that are written and read by this utility; they travel in commands
     * and events, so they are Serializable.
     */
    public interface Xml extends Serializable {
    }

    /**
     * Keyed by the concrete class, so each JAXB class builds its context once and reuses it. A
     * ConcurrentHashMap lets concurrent gets and puts work without corrupting the map.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    /**
     * Returns the cached context, or builds and stores a new one. A failure in
     * JAXBContext.newInstance propagates as JAXBException.
     */
    private static JAXBContext getContext(Class<?> clazz) throws JAXBException {
        JAXBContext context = CONTEXTS.get(clazz);
        if (context == null) {
            context = JAXBContext.newInstance(clazz);
            CONTEXTS.put(clazz, context);
        }
        return context;
    }

    /**
     * Returns a formatted UTF-8 marshaller for the class of the given object, or null if none can
     * be built.
     */
    public static Marshaller getMarshaller(Xml xml) {
        try {
            Marshaller marshaller = getContext(xml.getClass()).createMarshaller();
            // Formatted output adds line breaks and indentation, and that text is also what
            // getIntegrityHash hashes.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            return marshaller;
        } catch (JAXBException e) {
            return null;
        }
    }

    /**
     * Hash of the whole marshalled XML of the object.
     */
    public static Integer getIntegrityHash(Marshaller marshaller, Xml xml) throws QException {
        // The hash is String.hashCode over the formatted XML text. Any change in an attribute, an
        // element or their order changes the text; equal texts always give equal hashes, though
        // different texts can collide. The marshaller must be non-null, such as one that
        // getMarshaller built without failing.
        return Integer.valueOf(marshal(marshaller, xml).hashCode());
    }

    private static String marshal(Marshaller marshaller, Xml xml) throws QException {
        try {
            StringWriter writer = new StringWriter();
            marshaller.marshal(xml, writer);
            return writer.toString();
        } catch (JAXBException e) {
            // A marshalling failure becomes E5050, with the exception text as detail.
            throw new QException(e, QException.DEFAULT_MODULE, QExceptionCode.E5050, String.valueOf(e));
        }
    }

    /**
     * Returns the XML text. If no marshaller can be built, it throws E5050 with the class name
     * rather than returning null.
     */
    public String java2Xml(Xml xml) throws QException {
        Marshaller marshaller = getMarshaller(xml);
        if (marshaller == null) {
            throw new QException(QExceptionCode.E5050, xml.getClass().getName());
        }
        return marshal(marshaller, xml);
    }

    public <T> T xml2Java(InputStream is, Class<T> clazz) throws QException {
        // Reads without schema validation, so a failure maps to E5053 or E5052, never E5000.
        return xml2Java(is, clazz, null);
    }

    public <T> T xml2Java(InputStream is, Class<T> clazz, String xsd) throws QException {
        try {
            Unmarshaller unmarshaller = getContext(clazz).createUnmarshaller();
            // xsd is a resource name looked up through XmlUtil's class loader, and validation then
            // runs during unmarshal.
            if (xsd != null) {
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                unmarshaller.setSchema(factory.newSchema(XmlUtil.class.getClassLoader().getResource(xsd)));
            }
            // clazz.cast throws ClassCastException when the root element maps to a class other
            // than clazz.
            return clazz.cast(unmarshaller.unmarshal(is));
        } catch (JAXBException e) {
            // When a schema was given, every JAXB failure, whether validation or parsing, is
            // reported as E5000 without further detail.
            if (xsd != null) {
                throw new QException(e, QException.DEFAULT_MODULE, QExceptionCode.E5000);
            }
            Throwable linked = e.getLinkedException();
            if (linked instanceof SAXParseException) {
                throw new QException(e, QException.DEFAULT_MODULE, QExceptionCode.E5053, linked.getMessage(),
                        String.valueOf(((SAXParseException) linked).getLineNumber()));
            }
            throw new QException(e, QException.DEFAULT_MODULE, QExceptionCode.E5052, String.valueOf(e));
        } catch (SAXException e) {
            throw new QException(e, QException.DEFAULT_MODULE, QExceptionCode.E5050, xsd);
        }
    }
}
