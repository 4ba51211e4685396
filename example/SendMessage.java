/*
 * Stores the archive given on the command line in the file agent store under the fixed endpoint
 * Orders/sendOrder. It then builds a message whose headers name that activation, composite and
 * endpoint, and sends the payload file through the invocation the factory returns for it. The
 * store call has to come first: the tests show that building an invocation for an activation that
 * was never added fails with an IOException naming its missing .jar.
 */
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.invoke.api.JcaConstants;
import oracle.cloud.cpi.invoke.api.JcaInvocation;
import oracle.cloud.cpi.invoke.api.JcaInvocationFactory;

import org.w3c.dom.Element;

/**
 * Does what the agent does: deploys an activation archive to the agent store,
 * then sends one message to that endpoint, one-way (post) or request/response (request).
 */
public class SendMessage {

    public static void main(String[] args) throws Exception {
        // Exactly four arguments are required; any other count prints the usage and exits with
        // status 2 before anything is stored.
        if (args.length != 4) {
            System.err.println("usage: SendMessage ACTIVATION_ID ARCHIVE PAYLOAD_XML post|request");
            System.exit(2);
        }
        String compositeName = "Orders";
        String endpointName = "sendOrder";
        // The store copies the archive to activations/<id>.jar, or to
        // activations/Orders/sendOrder.jar when the id is blank.
        FileAgentStore.createAgentStore().addActivation(new FileActivationObject(
            args[0], StoreUtils.getFullEndpointName(compositeName, endpointName), Paths.get(args[1])));

        JcaCpiMessage message = new JcaCpiMessageImpl();
        message.getHeaders().put(JcaConstants.HDR_PROP_ACTIVATION_ID, args[0]);
        message.getHeaders().put(JcaConstants.HDR_PROP_COMPOSITE_NAME, compositeName);
        message.getHeaders().put(JcaConstants.HDR_PROP_ENDPOINT_NAME, endpointName);
        // The payload is passed as XML text; Files.readString needs Java 11 or later.
        message.setData(Files.readString(Paths.get(args[2])));

        JcaInvocation invocation = JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
        // Any fourth argument other than exactly "request", not only "post", takes the one-way
        // branch.
        if ("request".equals(args[3])) {
            JcaCpiMessage response = invocation.executeReqRes(message);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The request/response reply carries a DOM Element, which the identity transform
            // prints as markup without an XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource((Element) response.getData()), new StreamResult(out));
            System.out.println(out);
        } else {
            // Prints the boolean returned by the one-way execute.
            System.out.println(invocation.execute(message));
        }
    }
}
