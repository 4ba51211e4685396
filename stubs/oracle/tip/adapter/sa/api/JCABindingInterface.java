/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

public interface JCABindingInterface {

    enum JcaRuntimeMode { MODE_PRODUCTION, MODE_DEVELOPMENT }

    String[] getJCABindingOperations();

    void setRuntimeMode(JcaRuntimeMode mode);

    JCABindingReference createJCABindingReference(String operation, JCABindingEndpointContext context);
}
