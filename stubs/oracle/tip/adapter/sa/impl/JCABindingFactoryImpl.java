/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README).
   It reads the WSDL's first portType and its operations; the .jca is read by the project itself. */
package oracle.tip.adapter.sa.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingFactory;
import oracle.tip.adapter.sa.api.JCABindingInterface;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JCABindingFactoryImpl implements JCABindingFactory {

    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    private final JCABindingInterfaceImpl bindingInterface;

    private JCABindingFactoryImpl(JCABindingInterfaceImpl bindingInterface) {
        this.bindingInterface = bindingInterface;
    }

    public static JCABindingFactory newInstance(String wsdlUri, String jcaUri) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element portType = (Element) dbf.newDocumentBuilder().parse(wsdlUri)
            .getElementsByTagNameNS(WSDL_NS, "portType").item(0);
        if (portType == null) {
            throw new Exception("No portType in WSDL " + wsdlUri);
        }
        List<String> operations = new ArrayList<>();
        NodeList ops = portType.getElementsByTagNameNS(WSDL_NS, "operation");
        for (int i = 0; i < ops.getLength(); i++) {
            operations.add(((Element) ops.item(i)).getAttribute("name"));
        }
        return new JCABindingFactoryImpl(new JCABindingInterfaceImpl(
            portType.getAttribute("name"), operations.toArray(new String[0])));
    }

    public JCABindingInterface getJCABindingInterface() {
        return bindingInterface;
    }

    public JCABindingEndpointContext createJCABindingEndpointContext() {
        return new JCABindingEndpointContext();
    }
}
