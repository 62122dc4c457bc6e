/*
 * Turns XML, given either as a stream or as a DOM document, into a ValidationConfiguration with
 * JAXB. It also provides the list merge that config getters use for elements that may appear
 * wrapped or bare.
 */
package com.raltarel.qp.validation.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;

public class ValidationConfigHelper {

    public static ValidationConfiguration parseXml(InputStream xml) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(ValidationConfiguration.class);
        Unmarshaller u = jc.createUnmarshaller();
        // Parse without DTD processing or external entities
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // DTD support and external entities are switched off on the stream reader before
        // unmarshalling.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            return ValidationConfiguration.class.cast(u.unmarshal(xif.createXMLStreamReader(xml)));
        } catch (XMLStreamException e) {
            // The stream error is wrapped so callers only need to handle JAXBException.
            throw new JAXBException(e);
        }
    }

    public static ValidationConfiguration convertFromDOM(Document dom) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(ValidationConfiguration.class);
        Unmarshaller u = jc.createUnmarshaller();
        // The DOM path goes straight to the unmarshaller, without the stream reader settings used
        // by parseXml.
        return ValidationConfiguration.class.cast(u.unmarshal(dom));
    }

    /**
     * Returns the list unchanged when it has entries, even if object is also set. A null or empty
     * list gives a new list holding object, or an empty list when object is null.
     */
    public static <T> List<T> makeListConditional(List<T> list, T object) {
        if (list == null || list.size() == 0) {
            list = new ArrayList<T>(1);
            if (object != null) list.add(object);
        }
        return list;
    }

}
