package com.telmerex.util.security;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.JAXBUtil;

import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Marshalling and unmarshalling through the contexts cached by {@link JAXBUtil}.
 */
public final class XmlSafeMarshallingUtil {

    private XmlSafeMarshallingUtil() {
    }

    public static String marshal(Object object) throws ProcessingException {
        try {
            Marshaller marshaller = JAXBUtil.getContext(object.getClass()).createMarshaller();
            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new ProcessingException("Could not marshal " + object.getClass().getName(), e);
        }
    }

    public static Unmarshaller createSafeUnmarshaller(Class<?> clazz) throws ProcessingException {
        try {
            return JAXBUtil.getContext(clazz).createUnmarshaller();
        } catch (JAXBException e) {
            throw new ProcessingException("Could not create unmarshaller for " + clazz.getName(), e);
        }
    }
}
