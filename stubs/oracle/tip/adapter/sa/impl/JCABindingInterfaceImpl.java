/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.impl;

import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.JCABindingReference;

public class JCABindingInterfaceImpl implements JCABindingInterface {

    private final String portTypeName;
    private final String[] operations;
    private JcaRuntimeMode runtimeMode;

    JCABindingInterfaceImpl(String portTypeName, String[] operations) {
        this.portTypeName = portTypeName;
        this.operations = operations;
    }

    public String getPortTypeName() {
        return portTypeName;
    }

    public String[] getJCABindingOperations() {
        return operations;
    }

    public void setRuntimeMode(JcaRuntimeMode mode) {
        runtimeMode = mode;
    }

    public JCABindingReference createJCABindingReference(String operation, JCABindingEndpointContext context) {
        return new JCABindingReferenceImpl(operation, context.getEndpointProperties());
    }
}
