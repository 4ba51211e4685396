/*
 * Parses XML text into a namespace-aware DOM Document, with external entities and external DTD
 * loading turned off.
 */
package oracle.cloud.cpi.invoke.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CpiXmlUtils {

    public static Document convertStringToDocument(String xml) throws ParserConfigurationException,
                                                                      SAXException,
                                                                      IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name, such as order for the tests' namespaced
        // payload.
        factory.setNamespaceAware(true);
        // A parser that does not support one of these features makes setFeature throw
        // ParserConfigurationException.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Malformed text makes parse throw SAXException.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
