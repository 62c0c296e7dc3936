package com.telmerex.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML to a stream. Canonical output leaves out the XML declaration.
 */
public class DOMWriter {

    private OutputStream output;
    private String encoding;
    private boolean canonical;

    public void setOutput(OutputStream output, String encoding) {
        this.output = output;
        this.encoding = encoding;
    }

    public void setCanonical(boolean canonical) {
        this.canonical = canonical;
    }

    public void write(Document document) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, canonical ? "yes" : "no");
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException e) {
            throw new IOException("Could not write XML document", e);
        }
    }
}
