/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

import java.util.Map;
import java.util.Properties;

import javax.resource.ResourceException;

import oracle.tip.adapter.sa.impl.inbound.JCABindingActivationException;

public interface JCABindingReference {

    NormalizedMessage request(NormalizedMessage nomsg) throws JCABindingException;

    void post(NormalizedMessage nomsg) throws JCABindingException;

    Map getOneWayResponseHeaders();

    void validateJCAInteractionSpecProperties(boolean isReference) throws ResourceException;

    void setJCAInteractionSpecProperties(Properties prop);

    Properties getJCAInteractionSpecProperties();

    void close() throws JCABindingException, JCABindingActivationException;

    Properties getJCABindingProperties();

    void validateJCAEndpointProperties() throws ResourceException;
}
