/*
 * Static helpers around the JDK's javax.xml: a new DocumentBuilderFactory per call either builds
 * an empty DOM document or parses one from an InputSource, and a Transformer writes a DOM document
 * to a file. No state is kept between calls, so the methods can be called in any order.
 */
package org.ralrilin.external;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Creates, reads and writes XML documents (actions and project files) with the JDK's javax.xml.
 */
public class XMLFactory {

    public static Document createEmptyXMLdocument() throws Exception {
        return makeBuilder().newDocument();
    }

    public static Document readXMLdocument(InputSource source) throws Exception {
        // Parse errors and read failures are thrown to the caller as they come.
        return makeBuilder().parse(source);
    }

    /**
     * Writes the document as UTF-8, one element per line, indented by two spaces.
     */
    public static void writeXMLdocument(File file, Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The JDK's built-in transformer takes the indent width from this extended key; INDENT
        // alone does not set the number of spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // The try block closes the stream even when transform throws, and any file already at that
        // path is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }

    private static DocumentBuilder makeBuilder() throws Exception {
        // A new factory with default settings is made on each call, so no builder is shared
        // between callers.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
