/*
 * Wraps a JCABindingReference and forwards every call to it except close, which is left empty.
 * Callers can therefore close the wrapper after each use while the wrapped binding stays open for
 * later reuse. The wrapped reference is closed only through forceClose or when the wrapper is
 * finalized.
 */
package oracle.cloud.cpi.invoke.api;

import java.util.Map;
import java.util.Properties;

import javax.resource.ResourceException;

import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.api.NormalizedMessage;
import oracle.tip.adapter.sa.impl.inbound.JCABindingActivationException;

public class JCABindingReferenceProxy implements JCABindingReference {

    private JCABindingReference reference;

    /**
     * Package-private, so only classes in this package can wrap a reference; ref must be non-null
     * because every forwarding method dereferences it without a check.
     */
    JCABindingReferenceProxy(JCABindingReference ref) {
        reference = ref;
    }

    public NormalizedMessage request(NormalizedMessage nomsg) throws JCABindingException {
        return reference.request(nomsg);
    }

    public void post(NormalizedMessage nomsg) throws JCABindingException {
        reference.post(nomsg);
    }

    public Map getOneWayResponseHeaders() {
        return reference.getOneWayResponseHeaders();
    }

    public void validateJCAInteractionSpecProperties(boolean isReference) throws ResourceException {
        reference.validateJCAInteractionSpecProperties(isReference);
    }

    public void setJCAInteractionSpecProperties(Properties prop) {
        reference.setJCAInteractionSpecProperties(prop);
    }

    public Properties getJCAInteractionSpecProperties() {
        return reference.getJCAInteractionSpecProperties();
    }

    public void close() throws JCABindingException, JCABindingActivationException {
        //Override close to do nothing
    }

    /**
     * The only explicit way to release the wrapped binding, since close on this class has no
     * effect.
     */
    public void forceClose() throws JCABindingException, JCABindingActivationException {
        reference.close();
    }

    public Properties getJCABindingProperties() {
        return reference.getJCABindingProperties();
    }

    public void validateJCAEndpointProperties() throws ResourceException {
        reference.validateJCAEndpointProperties();
    }

    /**
     * Closes the wrapped reference when the wrapper is garbage collected; if forceClose already
     * ran, the wrapped close is called a second time.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            reference.close();
        } finally {
            super.finalize();
        }
    }
}
