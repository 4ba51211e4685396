/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

public interface JCABindingFactory {

    JCABindingInterface getJCABindingInterface();

    JCABindingEndpointContext createJCABindingEndpointContext();
}
