/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README).
   There is no external system behind it: post accepts the message, request echoes its payload. */
package oracle.tip.adapter.sa.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.api.NormalizedMessage;

public class JCABindingReferenceImpl implements JCABindingReference {

    private final String operation;
    private final Properties endpointProperties;
    private Properties interactionSpecProperties = new Properties();
    private boolean closed;

    JCABindingReferenceImpl(String operation, Properties endpointProperties) {
        this.operation = operation;
        this.endpointProperties = endpointProperties;
    }

    public NormalizedMessage request(NormalizedMessage nomsg) throws JCABindingException {
        checkOpen();
        NormalizedMessage response = new NormalizedMessageImpl();
        response.setPayload(nomsg.getPayload());
        return response;
    }

    public void post(NormalizedMessage nomsg) throws JCABindingException {
        checkOpen();
    }

    private void checkOpen() throws JCABindingException {
        if (closed) {
            throw new JCABindingException("Reference for operation " + operation + " is closed", null);
        }
    }

    public Map getOneWayResponseHeaders() {
        return new HashMap();
    }

    public void validateJCAInteractionSpecProperties(boolean isReference) {
    }

    public void setJCAInteractionSpecProperties(Properties prop) {
        interactionSpecProperties = prop;
    }

    public Properties getJCAInteractionSpecProperties() {
        return interactionSpecProperties;
    }

    public void close() {
        closed = true;
    }

    public Properties getJCABindingProperties() {
        return endpointProperties;
    }

    public void validateJCAEndpointProperties() {
    }
}
