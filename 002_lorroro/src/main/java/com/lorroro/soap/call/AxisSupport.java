/*
 * Holds the Axis 1 setup that both licence stubs share. typeDesc gives each bean the XML element
 * names that Axis reads and writes. registerBeans maps the bean classes and their array classes to
 * XML types on one Call. invoke then sets that Call to RPC/encoded SOAP 1.1, sends it and converts
 * the reply. A stub runs registerBeans before invoke on the same Call, so the reply can be
 * deserialised into beans.
 */
package com.lorroro.soap.call;

import java.lang.reflect.Array;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Shared plumbing of the Axis 1 (RPC/encoded) clients of the local and the main licence server:
 * bean type metadata, type mappings and the call itself.
 */
public class AxisSupport {

    /**
     * Type metadata of a bean whose XML elements are its field names with a capital first letter
     * and no namespace, as in ComponentLicense.
     */
    public static TypeDesc typeDesc(Class beanClass, String namespace, String xmlType, String[] fields) {
        TypeDesc typeDesc = new TypeDesc(beanClass, true);
        typeDesc.setXmlType(new QName(namespace, xmlType));
        for (int i = 0; i < fields.length; i++) {
            ElementDesc elemField = new ElementDesc();
            elemField.setFieldName(fields[i]);
            // The element name is the field name with its first letter in upper case, so
            // "installID" becomes "InstallID". An empty field name throws
            // StringIndexOutOfBoundsException from charAt(0).
            elemField.setXmlName(new QName("", Character.toUpperCase(fields[i].charAt(0)) + fields[i].substring(1)));
            // A null field is written as a nil element instead of being left out.
            elemField.setNillable(true);
            typeDesc.addFieldDesc(elemField);
        }
        return typeDesc;
    }

    /**
     * Maps each bean to namespace:SimpleName and its array to namespace:ArrayOfSimpleName.
     */
    public static void registerBeans(Call call, String namespace, Class[] beans) {
        for (int i = 0; i < beans.length; i++) {
            // Takes the part after the last dot. For example, com.lorroro.soap.call.local.Config
            // becomes Config. A class with no package keeps its whole name, because lastIndexOf
            // returns -1.
            String name = beans[i].getName().substring(beans[i].getName().lastIndexOf('.') + 1);
            call.registerTypeMapping(beans[i], new QName(namespace, name),
                    BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
            // A zero-length array gives the array class, for example Config[].class, which is
            // mapped to ArrayOfConfig.
            call.registerTypeMapping(Array.newInstance(beans[i], 0).getClass(), new QName(namespace, "ArrayOf" + name),
                    ArraySerializerFactory.class, ArrayDeserializerFactory.class, false);
        }
    }

    /**
     * Calls operation with args as RPC/encoded SOAP 1.1 and converts the result to returnClass
     * (null for none). A SOAP fault is thrown as AxisFault.
     */
    public static Object invoke(Call call, String namespace, String operation, Object[] args, Class returnClass)
            throws RemoteException {
        call.setOperationStyle(Style.RPC);
        call.setOperationUse(Use.ENCODED);
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.setUseSOAPAction(true);
        // SOAPAction is sent as an empty string.
        call.setSOAPActionURI("");
        Object result = call.invoke(new QName(namespace, operation), args);
        // A null returnClass marks an operation with no result, and a null reply is passed on
        // unconverted.
        if (returnClass == null || result == null) {
            return result;
        }
        // Axis converts the deserialised value to the requested Java type, such as Installation[]
        // or int[].
        return JavaUtils.convert(result, returnClass);
    }
}
